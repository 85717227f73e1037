/*
 * Runs the sign-in screen for Authenticator, which starts it with the account type, the token type
 * and possibly a name. A sign-in runs in an AsyncTask. A successful sign-up comes back through
 * onActivityResult. Both paths end in finishLogin, which reads the same extras from either intent:
 * name, type, token, the "USER_PASS" password and a user-data bundle. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, closes the screen whenever the
 * access-denied action is sent.
 */
package com.valtaren.calephant.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.calephant.R;
import com.valtaren.calephant.util.PasswordHelper;

/**
 * The sign-in screen the authenticator shows. It signs in, or starts SignUpActivity and
 * ResetActivity. A signed-in or signed-up account is stored on the phone with its password, its
 * session token and its userObjectId, and handed back to the account manager.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
	public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	private static final int REQ_SIGNUP = 1;

	private AccountManager mAccountManager;
	private String mAuthTokenType;
	/**
	 * Finishing on this broadcast ends the screen without a result being set.
	 */
	private final BroadcastReceiver AccessDenied = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(AccessDenied, new IntentFilter("com.valtaren.calephant.accessdenied"));
		setContentView(R.layout.act_login);
		mAccountManager = AccountManager.get(getBaseContext());
		// finishLogin stores the token under this type, so it must be read here before any login
		// can end.
		mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
		String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
		if (accountName != null)
			((TextView) findViewById(R.id.accountName)).setText(accountName);

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent signup = new Intent(AuthenticatorActivity.this, SignUpActivity.class);
				// The account type is forwarded so that the sign-up result can carry it back into
				// finishLogin.
				signup.putExtra(ARG_ACCOUNT_TYPE, getIntent().getStringExtra(ARG_ACCOUNT_TYPE));
				startActivityForResult(signup, REQ_SIGNUP);
			}
		});
		findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AuthenticatorActivity.this, ResetActivity.class));
			}
		});
	}

	private void submit() {
		// userSignIn makes a blocking network call, so it runs off the UI thread. The result comes
		// back as an Intent of extras so that finishLogin can read it in the same way as the
		// sign-up result.
		new AsyncTask<String, Void, Intent>() {
			// Read on the UI thread when the task is created.
			String accountName = ((TextView) findViewById(R.id.accountName)).getText().toString().trim();
			String accountPassword = ((TextView) findViewById(R.id.accountPassword)).getText().toString().trim();

			@Override
			protected Intent doInBackground(String... params) {
				Bundle data = new Bundle();
				try {
					User user = AccountGeneral.sServerAuthenticate.userSignIn(accountName, accountPassword, mAuthTokenType);
					data.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
					data.putString(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra(ARG_ACCOUNT_TYPE));
					data.putString(AccountManager.KEY_AUTHTOKEN, user.getSessionToken());
					Bundle userdata = new Bundle();
					userdata.putString("userObjectId", user.getObjectId());
					data.putBundle(AccountManager.KEY_USERDATA, userdata);
					// The plain password goes to finishLogin, which stores it in the account
					// manager. Authenticator later uses it for a fresh sign-in when no cached
					// token is left.
					data.putString("USER_PASS", accountPassword);
				} catch (Exception e) {
					// Any failure, including the server's "Error [code] - message" from
					// ParseComServer, becomes the toast text in onPostExecute.
					data.putString("ERR_MSG", e.getMessage());
				}
				return new Intent().putExtras(data);
			}

			@Override
			protected void onPostExecute(Intent intent) {
				// On an error the screen stays open, so the user can correct the fields and submit
				// again.
				if (intent.hasExtra("ERR_MSG"))
					Toast.makeText(getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
				else
					finishLogin(intent);
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_SIGNUP && resultCode == RESULT_OK)
			finishLogin(data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adds the account, or renews the password of one already on the phone, stores the token and
	 * ends with the account as the result.
	 */
	private void finishLogin(Intent intent) {
		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountPassword = intent.getStringExtra("USER_PASS");
		Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		// addAccountExplicitly returns false when the account cannot be added, for example because
		// it already exists. In that case only the password is renewed, and the user-data bundle
		// is not written again.
		if (!mAccountManager.addAccountExplicitly(account, accountPassword, intent.getBundleExtra(AccountManager.KEY_USERDATA)))
			mAccountManager.setPassword(account, accountPassword);
		mAccountManager.setAuthToken(account, mAuthTokenType, intent.getStringExtra(AccountManager.KEY_AUTHTOKEN));

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// setAccountAuthenticatorResult gives the waiting account-manager response its answer when
		// the activity finishes. setResult serves a caller that started this screen for a result.
		setAccountAuthenticatorResult(result);
		setResult(RESULT_OK, new Intent().putExtras(result));
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(AccessDenied);
	}

	@Override
	public void onStart() {
		super.onStart();
		PasswordHelper.checkLockOnStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		PasswordHelper.lockIfLeavingApp(this);
	}
}
