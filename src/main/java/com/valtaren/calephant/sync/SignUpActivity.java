/*
 * Registration screen that signs a new user up and returns the account details to the activity
 * that opened it. On submit, an AsyncTask calls userSignUp with the entered name, used as both
 * name and email, and the password. It then packs the account name, account type, session token,
 * the user's objectId and the password into the result Intent. Failures come back as an ERR_MSG
 * extra and are shown as a toast; success finishes with RESULT_OK. The already-member link and
 * back cancel, and an access-denied broadcast closes the screen.
 */
package com.valtaren.calephant.sync;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.calephant.R;
import com.valtaren.calephant.util.PasswordHelper;

public class SignUpActivity extends AppCompatActivity {
	private String TAG = getClass().getSimpleName();

	/**
	 * Account type that the launching activity passes under
	 * AuthenticatorActivity.ARG_ACCOUNT_TYPE; it is copied unchanged into the result bundle.
	 */
	private String mAccountType;
	private final BroadcastReceiver AccessDenied = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	private void createAccount() {

		new AsyncTask<String, Void, Intent>() {
			// Both fields are read on the UI thread when the task is built and are trimmed, so
			// leading or trailing spaces become part of neither the name nor the password.
			String accountName = ((TextView) findViewById(R.id.accountName)).getText().toString().trim();
			String accountPassword = ((TextView) findViewById(R.id.accountPassword)).getText().toString().trim();

			@Override
			protected Intent doInBackground(String... params) {

				String authtoken = null;
				Bundle data = new Bundle();
				try {
					// The account name is passed as both the name and the email, with "Full
					// access" as the auth type.
					User user = AccountGeneral.sServerAuthenticate.userSignUp(accountName, accountName, accountPassword, "Full access");
					if(user!=null) {
						authtoken = user.getSessionToken();
					}
					// Result keys are the AccountManager constants; the user's objectId goes in a
					// nested KEY_USERDATA bundle and the password goes under USER_PASS.
					data.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
					data.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
					data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
					Bundle userdata = new Bundle();
					userdata.putString("userObjectId", user.getObjectId());
					data.putBundle(AccountManager.KEY_USERDATA, userdata);
					data.putString("USER_PASS", accountPassword);
				} catch (Exception e) {
					// Any exception, including one thrown by userSignUp, becomes an ERR_MSG extra,
					// which onPostExecute shows instead of finishing.
					data.putString("ERR_MSG", e.getMessage());
					Log.d("error", "" + e.getMessage());
				}

				final Intent res = new Intent();
				res.putExtras(data);
				return res;
			}
			@Override
			protected void onPostExecute(Intent intent) {
				if (intent.hasExtra("ERR_MSG")) {
					Toast.makeText(getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
				} else {
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		}.execute();
	}
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(AccessDenied, new IntentFilter("com.valtaren.calephant.accessdenied"));
		setContentView(R.layout.act_register);
		Toolbar toolbar =(Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAccountType = getIntent().getStringExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE);

		// The already-member link finishes with RESULT_CANCELED, just as back does.
		findViewById(R.id.alreadyMember).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(AccessDenied);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				retValue=true;
				break;
			default:
				retValue=super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	@Override
	public void onStart() {
		super.onStart();
		// checkLockOnStart here is paired with lockIfLeavingApp in onStop, as in ResetActivity.
		PasswordHelper.checkLockOnStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		PasswordHelper.lockIfLeavingApp(this);
	}
}
