/*
 * Shows the alarm popup for an event that has fired: it lists the event and plays its sound in a
 * loop. setEvent must be called before the view is built, because onCreateView adds that event to
 * the list and reads its sound. Events passed to addEvent later join the same list and adapter.
 * The idVer view opens MainActivity on the event and the idParar view closes the dialog; both
 * finish the host activity. onDestroy stops and releases the player, then finishes the activity.
 */
package com.valtaren.calephant;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmDialogFragment extends DialogFragment {
    /**
     * Created at most once: onCreateView reuses an existing player, and onDestroy stops it,
     * releases it and sets it back to null.
     */
    MediaPlayer alarmPlayer;
    ListView eventList;
    /**
     * Backs the adapter and holds the event from setEvent, followed by any events added through
     * addEvent.
     */
    ArrayList<Elemento> pendingEvents = new ArrayList<Elemento>();
    EventAdapter adapter;
    Elemento event;

    public void setEvent(Elemento elemento) {
        this.event = elemento;
    }

    /**
     * Before onCreateView has built the adapter, the event is dropped, not queued. After that it
     * is appended and the adapter is given the whole list again.
     */
    public void addEvent(Elemento elemento) {
        if (adapter != null) {
            pendingEvents.add(elemento);
            adapter.setEvents(pendingEvents, -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flags go on the host activity's window, not the dialog's, so the screen turns on and
        // the keyguard is dismissed for the alarm.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.popup_alarm, container, false);
        RelativeLayout eventlayout = (RelativeLayout) rootView.findViewById(R.id.eventov2);
        eventList = (ListView) rootView.findViewById(R.id.padre);
        TextView idParar = (TextView) rootView.findViewById(R.id.idParar);
        TextView idVer = (TextView) rootView.findViewById(R.id.idVer);
        TextView idCabecera = (TextView) rootView.findViewById(R.id.idCabecera);

        idVer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try
                {
                    Intent intent_agenda = new Intent(getActivity(),
                            MainActivity.class);
                    // Passes only the event that opened the dialog, not any added later; any
                    // exception in this handler is swallowed.
                    intent_agenda.putExtra("elemento", AlarmDialogFragment.this.event);
                    AlarmDialogFragment.this.getActivity().startActivity(intent_agenda);
                    AlarmDialogFragment.this.getActivity().finish();
                    AlarmDialogFragment.this.dismiss();
                }
                catch (Exception e)
                {
                }
            }

        });

        idParar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try
                {

                    // Dismissing removes the fragment, which leads to onDestroy, where the sound
                    // is stopped.
                    AlarmDialogFragment.this.dismiss();
                    AlarmDialogFragment.this.getActivity().finish();
                }
                catch (Exception e)
                {
                }
            }

        });

        idCabecera.setText(getResources().getString(R.string.preferences_alerts_popup_title));
        // The event must be set by now; a null event fails when its sound field is read below.
        pendingEvents.add(this.event);
        adapter = new EventAdapter(getActivity(), pendingEvents, -1);
        eventList.setAdapter(adapter);

        // Ańadir sonido de alarmahora
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        Boolean playSound = true;

        String[] tmpUri = event.sound.split("\\|");
        String uriString = "";
        if (tmpUri.length > 1) {
            uriString = tmpUri[1];
        }

        if (uriString.contentEquals("null")) {
            playSound = false;
        }

        Uri ringtoneUri = Uri.parse(uriString.length() == 0 ? preferences
                .getString("sonido_alarm", "content://settings/system/alarm_alert") : uriString);
        if (playSound) {
            if (ringtoneUri == null) {
                // Backup: fadein
                ringtoneUri = Uri.parse("android.resource://"
                        + getActivity().getPackageName() + "/" + "raw" + "/"
                        + "fadein");
            }

            // Set starting volume
            if (alarmPlayer == null) {
                // log 5 / log 50 is about 0.411, so the player starts at about 0.589 of full
                // volume on both channels.
                float volume = (float) (Math.log(5) / Math.log(50));
                alarmPlayer = MediaPlayer.create(getActivity(),
                        ringtoneUri);
                // A sound that cannot be opened, e.g. a deleted file, gives no player: fadein then.
                if (alarmPlayer == null)
                    alarmPlayer = MediaPlayer.create(getActivity(), R.raw.fadein);
                alarmPlayer.setVolume(1 - volume, 1 - volume);
                // Looping keeps the alarm sounding until onDestroy stops the player.
                alarmPlayer.setLooping(true);
                // Playback is started only from this prepared callback; no other line here calls
                // start.
                alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();

                    }
                });

            }

        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception is ignored so that teardown still reaches finishing the activity. This
        // includes the case where sound was off and no player was created.
        try {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        } catch (Exception e) {

        }
        try {
            getActivity().finish();
        } catch (Exception e) {

        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
