package com.valtaren.calephant.sync;

import java.io.Serializable;

/**
 * A server user as the sign-up and sign-in replies give it.
 */
public class User implements Serializable {
	String objectId;
	String sessionToken;

	public String getObjectId() {
		return objectId;
	}

	public String getSessionToken() {
		return sessionToken;
	}
}
