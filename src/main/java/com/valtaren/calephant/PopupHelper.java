/*
 * Hosts the alarm dialog: onCreate reads the serialized Elemento from the "evAlarma" extra, shows
 * it in an AlarmDialogFragment, and logs any failure through ErrorLogger. Later alarms that arrive
 * while the activity exists come through onNewIntent and are added to the same fragment.
 */
package com.valtaren.calephant;

import android.content.Intent;
import android.os.Bundle;

import com.valtaren.logging.ErrorLogger;

public class PopupHelper extends android.support.v4.app.FragmentActivity {
	AlarmDialogFragment alertFragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			Intent i = getIntent();

			Elemento evAlarma = (Elemento) (i
					.getSerializableExtra("evAlarma"));

			alertFragment = new AlarmDialogFragment();
			alertFragment.setEvent(evAlarma);

			alertFragment.show(getSupportFragmentManager(), "AlertDemo");
		} catch (Exception e) {
			ErrorLogger.logError(this, "Popup", "onCreate", e.getMessage()+"");
		}

	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Elemento evAlarma = (Elemento) (newIntent
				.getSerializableExtra("evAlarma"));
		// If onCreate failed before the fragment was created, the new event is dropped.
		if (alertFragment!=null){
			alertFragment.addEvent(evAlarma);
		}
	}
	
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	}
}
