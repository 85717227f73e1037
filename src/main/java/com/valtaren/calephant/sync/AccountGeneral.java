package com.valtaren.calephant.sync;

/**
 * The account's server: sign up, sign in and reset go through it.
 */
public class AccountGeneral {
	public static ServerAuthenticate sServerAuthenticate = new ParseComServer();
}
