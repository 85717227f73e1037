// Stands for the maker's shared time picker dialog: a TimePicker with OK and Cancel; opens at the current time.
package com.valtaren.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

/**
 * An AlertDialog wrapping one TimePicker; the chosen time is read back with getHour and getMinute,
 * usually from the accept listener.
 */
public class TimePickerDialog extends AlertDialog {

    private final TimePicker timePicker;
    private View.OnClickListener acceptListener;

    public TimePickerDialog(Context context) {
        super(context);
        timePicker = new TimePicker(context);
        // Only the display follows the device's 12/24-hour setting; the values read back are the
        // same either way.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        setView(timePicker);
        // OK forwards to acceptListener, handing it the positive button as the clicked view;
        // AlertDialog then dismisses as it does after any button click.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, OK just closes the dialog.
                if (acceptListener != null) {
                    acceptListener.onClick(getButton(BUTTON_POSITIVE));
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /**
     * The OK handler reads this field at click time, so the listener can be set or replaced any
     * time before OK is pressed.
     */
    public void setOnAcceptListener(View.OnClickListener listener) {
        this.acceptListener = listener;
    }

    // 0-23
    @SuppressWarnings("deprecation")
    public int getHour() {
        return timePicker.getCurrentHour();
    }

    @SuppressWarnings("deprecation")
    public int getMinute() {
        // Returns the picker's minute as it stands, whether or not OK was pressed.
        return timePicker.getCurrentMinute();
    }
}
