/*
 * Shows a preference dialog that lists every device calendar as a checkable row and saves the
 * chosen calendars' owners on OK. Each time the dialog is built, onPrepareDialogBuilder reads the
 * calendars into calendarIds and calendarRows in the same order, presets checkedItems from the
 * saved selection and hands the rows to CalendarAdapter. A row tap flips both the row's view and
 * checkedItems at that position. The OK button passes the owner list and checkedItems to
 * AccountsProvider.
 */
package com.valtaren.calephant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.commonlibs.CheckableRelativeLayout;

import java.util.ArrayList;

public class CalendarPreference extends ListPreference {

    ArrayList<String[]> calendarRows;
    CharSequence summaryText = "";

    /**
     * Checked state by row position, shared by the row click listeners, the row holders and the OK
     * button.
     */
    SparseBooleanArray checkedItems = new SparseBooleanArray();

    ArrayList<CheckableRelativeLayout> rows;
    Context context;
    private LayoutInflater inflater;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public CalendarPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        inflater = LayoutInflater.from(context);
        rows = new ArrayList<CheckableRelativeLayout>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();
    }

    ArrayList<String> calendarIds;
    ArrayList<String> selectedIds;
    CalendarAdapter adapter = null;

    /**
     * super is not called, so ListPreference's entries and entryValues arrays are neither needed
     * nor shown; the list comes from CalendarContract instead.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        selectedIds = AccountsProvider.getSelectedCalendarList(context);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                AccountsProvider.saveSelectedCalendars(context, calendarIds, checkedItems);
            }
        });
        // Both lists are rebuilt on every opening, so calendars added since the last opening
        // appear.
        calendarIds = new ArrayList<String>();
        calendarRows = new ArrayList<String[]>();

        try {

            // A failed query or read is swallowed, leaving whatever rows were read before the
            // failure.
            Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);

            while (cursor.moveToNext()) {
                String calendarName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));

                String owner = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT));
                String color = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
                String accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));

                Log.d("lista", owner + " - " + accountName);

                calendarIds.add(owner);
                calendarRows.add(new String[]{calendarName, accountName, color});

            }
            cursor.close();
        } catch (Exception ex) {

        }
        // Saved owners start checked, so pressing OK without changes keeps them selected, and a
        // cancelled opening's taps are dropped.
        for (int i = 0; i < calendarIds.size(); i++)
            checkedItems.put(i, selectedIds.indexOf(calendarIds.get(i)) > -1);

        adapter = new CalendarAdapter(context, calendarRows);
        // The dialog's own item listener does nothing; toggling is done by the click listener that
        // getView sets on each row.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
    }

    /**
     * Reads calendarRows from the enclosing preference directly; the constructor's arguments are
     * not kept.
     */
    private class CalendarAdapter extends BaseAdapter {

        public CalendarAdapter(Context context, ArrayList<String[]> myList) {
            super();
        }

        public int getCount() {
            return calendarRows.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Attaches a fresh holder and click listener on each call. These rebind a recycled row's
         * text, color and checked state, and make its clicks refer to the current position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is bound again to this position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.calendar_item, parent,
                        false);
            }
            convertView.setTag(new CalendarItemHolder(convertView, position));
            // Convertir todo el row en checkable
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckableRelativeLayout checkable = (CheckableRelativeLayout) v;
                    checkable.setChecked(!checkable.isChecked());
                    // Both the view and the shared array are flipped, so what is saved on OK
                    // matches what is shown.
                    checkedItems.put(position, !checkedItems.get(position, false));
                }
            });
            return convertView;
        }

        class CalendarItemHolder {
            private TextView titleView = null;
            private View colorView = null;
            private View checkBoxView = null;

            CalendarItemHolder(View row, int position) {

                CheckableRelativeLayout item;
                TextView calendarNameText;
                TextView accountNameText;
                View colorWidget;
                CheckBox checkBox;

                colorWidget = row.findViewById(R.id.idMarcaColor);
                calendarNameText = (TextView) row.findViewById(R.id.text1);
                accountNameText = (TextView) row.findViewById(R.id.text2);

                checkBox = (CheckBox) row.findViewById(R.id.cb);

                item = (CheckableRelativeLayout) row;

                // The color string is the calendar's ARGB int as text; for example, '-16777216'
                // parses to 0xFF000000, which is opaque black. A non-numeric or null value makes
                // parseInt throw.
                colorWidget.setBackgroundColor(Integer.parseInt(calendarRows.get(position)[2]));
                calendarNameText.setText(calendarRows.get(position)[0]);
                accountNameText.setText(calendarRows.get(position)[1]);
                accountNameText.setTextColor(0xFF909090);

                rows.add(item);
                // Sets the row from checkedItems, so a recycled row shows this position's state
                // rather than its previous one's.
                item.setChecked(checkedItems.get(position));
            }

        }

    }

}
