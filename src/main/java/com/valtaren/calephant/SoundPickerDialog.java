/*
 * Shows a dialog listing sounds for one picker type, 1 for notification alerts and 2 for alarms,
 * previews the tapped sound and reports the choice to the host activity. Rows 0 to 2 are fixed
 * entries for the app default, the system default and no sound, and rows from 3 on are the
 * RingtoneManager cursor rows shifted by three. Tapping a row stores its position and plays a
 * preview; OK stops the preview and passes a string to SoundSelectionListener: empty for row 0,
 * the default URI for row 1, the text null for row 2, or the ringtone URI. On creation the current
 * value is mapped back to a row so that row shows as checked.
 */
package com.valtaren.calephant;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SoundPickerDialog extends DialogFragment {

	public static interface SoundSelectionListener {
	    /**
	     * Receives the picker type and the chosen sound as a string.
	     */
	    void onSoundSelected(int type, String path);
	}
	
	Cursor cursor;
	RingtoneManager ringtoneManager;
	/**
	 * The sound being previewed; null until a row is tapped, which the try blocks around the stop
	 * calls absorb.
	 */
	Ringtone ringtone;
	Uri defaultAlertUri, defaultAlarmUri, savedAlertUri, savedAlarmUri;
	/**
	 * pickerType is 1 for alerts and 2 for alarms; selectedPosition is the list row reported on
	 * OK.
	 */
	int pickerType, selectedPosition;
	Activity activity;
	String currentValue;
    
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar; the layout supplies its own OK and Cancel views.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        return dialog;
    }

    // Back or a touch outside cancels the dialog: the preview stops as with Cancel.
    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            ringtoneManager.stopPreviousRingtone();
            ringtone.stop();
        } catch (Exception e) {}
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.sound_picker_dialog, container, false);
        ListView lv = (ListView) layout.findViewById(R.id.idListView);
        TextView tvOk = (TextView) layout.findViewById(R.id.idOk);
        TextView tvCancel = (TextView) layout.findViewById(R.id.idCancel);
        final SharedPreferences prefs;

        // Without arguments the picker works on alerts with an empty current value, which checks
        // row 0.
        pickerType = getArguments() != null ? getArguments().getInt("type"):1;
        currentValue = getArguments() != null ? getArguments().getString("current"):"";
        
        
        tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

              	try {
    				ringtoneManager.stopPreviousRingtone();
                	ringtone.stop();
              	} catch (Exception e) {}
              	
              	// The cast throws ClassCastException unless the hosting activity implements
              	// SoundSelectionListener.
              	SoundSelectionListener mListener = (SoundSelectionListener) activity;
              	
              	// Each position maps to one string, e.g. row 5 reports the URI of cursor row 2.
              	if (selectedPosition == 0)
              		mListener.onSoundSelected(pickerType, "");

              	if (selectedPosition == 1) {
              		if (pickerType == 1)
              			mListener.onSoundSelected(pickerType, defaultAlertUri.toString());
                  	else mListener.onSoundSelected(pickerType, defaultAlarmUri.toString());
              	}
              	
              	// Row 2 reports the four-letter text null, not a null reference, which differs
              	// from row 0's empty string.
              	if (selectedPosition == 2) 
              		mListener.onSoundSelected(pickerType, "null");
              	
              	if (selectedPosition > 2)
              		mListener.onSoundSelected(pickerType, ringtoneManager.getRingtoneUri(selectedPosition-3).toString());

              	
              	dismiss();
			}
        	});

        tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
                	ringtoneManager.stopPreviousRingtone();
                	ringtone.stop();
	              	} catch (Exception e) {}

	              	dismiss();				

			}
        	});

        activity = getActivity();
    
        ringtoneManager = new RingtoneManager(activity);
        // A type other than 1 or 2 leaves the manager's type unset.
        if (pickerType == 1)
        	ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        else if (pickerType == 2)
        	ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        defaultAlertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        defaultAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Row 0 previews the sound saved in preferences for the type, falling back to the system
        // default.
        savedAlertUri = Uri.parse(prefs.getString("sonido_alerta",defaultAlertUri.toString()));
        savedAlarmUri = Uri.parse(prefs.getString("sonido_alarm",defaultAlarmUri.toString()));
    
        // Makes the manager stop the ringtone it last handed out whenever getRingtone is called
        // again.
        ringtoneManager.setStopPreviousRingtone(true);
        cursor = ringtoneManager.getCursor();
        
        // Three fixed rows come before the cursor rows, so a cursor of 10 tones gives 13 entries.
        String[] values = new String[cursor.getCount() + 3];
        values[0] = activity.getResources().getString(R.string.calephant_default);
        values[1] = activity.getResources().getString(R.string.system_default);
        values[2] = activity.getResources().getString(R.string.no_sound);
        cursor.moveToFirst();
        int i = 3;
        // Titles are filled in cursor order, matching the position - 3 later used for getRingtone
        // and getRingtoneUri.
        while( !cursor.isAfterLast()) {
         	values[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
         	i++;
         	cursor.moveToNext();
        }
    
        ArrayAdapter < String > adapter = new ArrayAdapter < String > (activity, android.R.layout.simple_list_item_single_choice, values);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView < ? > a, View v, int position, long id) {
        		selectedPosition = position;
        		// Stops any running preview before a new one; on the first tap ringtone is null
        		// and the catch absorbs that.
        		try {
    				ringtone.stop();
    				ringtoneManager.stopPreviousRingtone();
    			} catch (Exception e) {}

        		if (position == 0) {
        			if (pickerType == 1)
        				ringtone = RingtoneManager.getRingtone(activity, savedAlertUri);
        			else ringtone = RingtoneManager.getRingtone(activity, savedAlarmUri);
        		}
        		
        		if (position == 1) {
        			if (pickerType == 1) 
        				ringtone = RingtoneManager.getRingtone(activity, defaultAlertUri);
        			else ringtone = RingtoneManager.getRingtone(activity, defaultAlarmUri);
        		}

        		// Cursor tones get the stream matching the type, so the preview plays on that
        		// stream's volume.
        		if (position > 2) {
        			ringtone = ringtoneManager.getRingtone(position - 3);
        			if (pickerType == 1)
        				ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        			else ringtone.setStreamType(AudioManager.STREAM_ALARM);
        		}
        	
        		// Row 2 plays nothing; its ringtone field still refers to the previous preview,
        		// which was stopped above.
        		if (position != 2) {
        			try { ringtone.play(); } catch (Exception e) {}
        		}
        	}
        });
    
    
        // The current value picks the checked row: empty checks 0, null checks 2, and either
        // default URI checks 1 whatever the type.
        if (currentValue.length() == 0)
        	lv.setItemChecked(0, true);
        else if (currentValue.contentEquals("null"))
        	lv.setItemChecked(2, true);
        else if (currentValue.contentEquals(defaultAlertUri.toString()) || currentValue.contentEquals(defaultAlarmUri.toString())) 
        	lv.setItemChecked(1, true);
        else { 
        	// Other URIs check their cursor position + 3; getRingtonePosition gives -1 for a URI
        	// not in the cursor, which checks row 2.
        	lv.setItemChecked(ringtoneManager.getRingtonePosition(Uri.parse(currentValue)) + 3, true);
        }
        // OK without a tap keeps the sound shown as checked.
        selectedPosition = lv.getCheckedItemPosition();
        
        
        return layout;
    }
    
}
