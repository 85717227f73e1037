package com.valtaren.calephant.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the app's Authenticator.
 */
public class AuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new Authenticator(this).getIBinder();
	}
}
