/*
 * Answers the account manager for this app's account type. Adding an account, and any token
 * request that cannot be met, returns a bundle whose KEY_INTENT opens AuthenticatorActivity; the
 * response object rides along in the intent so that screen can reply later. getAuthToken tries
 * three sources in order: the cached token, then a blocking sign-in through AccountGeneral's
 * server with the stored password, then the screen. The remaining operations give fixed answers
 * and do no work.
 */
package com.valtaren.calephant.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The authenticator of the sync account type. Adding an account shows AuthenticatorActivity. A
 * token is the stored session token, else a new sign-in with the stored password, else the sign-in
 * screen again.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
							 String[] requiredFeatures, Bundle options) {
		return signInScreen(response, accountType, authTokenType, null);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
							   Bundle options) {
		AccountManager am = AccountManager.get(mContext);
		// peekAuthToken reads only the account manager's cache, so no network is used when a token
		// is already stored there.
		String authToken = am.peekAuthToken(account, authTokenType);
		String password = am.getPassword(account);
		// A sign-in is tried only when no token is cached and a password was stored with the
		// account. Any failure is just printed, which leaves authToken empty and so leads to the
		// sign-in screen below.
		if (TextUtils.isEmpty(authToken) && password != null) {
			try {
				authToken = AccountGeneral.sServerAuthenticate.userSignIn(account.name, password, authTokenType).getSessionToken();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The account name is passed on, so the screen opens with that name already filled in.
		if (TextUtils.isEmpty(authToken))
			return signInScreen(response, account.type, authTokenType, account.name);
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	/**
	 * The bundle holds no token. The caller starts the intent, and AuthenticatorActivity answers
	 * through the response extra once the user signs in.
	 */
	private Bundle signInScreen(AccountAuthenticatorResponse response, String accountType, String authTokenType,
								String accountName) {
		Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Every feature asked for is reported as present, whatever the features array holds.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
									Bundle options) {
		return null;
	}
}
