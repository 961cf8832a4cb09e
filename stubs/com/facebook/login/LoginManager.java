// Stand-in for the Facebook SDK's LoginManager: the Facebook login session.
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

/**
 * The stand-in keeps no session: a login happens on a LoginButton click and is reported only to
 * the callback registered on that button, so logOut has nothing to end and a callback registered
 * here is never called.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    }
}
