/*
 * Server operations behind the account screens: sign-up and sign-in return a User, and reset
 * returns nothing.
 */
package com.valtaren.calephant.sync;

public interface ServerAuthenticate {
    User userSignUp(String name, String email, String pass, String authType);
    User userSignIn(String user, String pass, String authType);
    void userReset(String email);
}
