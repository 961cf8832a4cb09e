// Stand-in for the Facebook SDK's LoginButton: a button that logs in to one stand-in Facebook account.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * A click (performClick()) logs in at once, as if the user accepted Facebook's login screen: on the
 * main thread, the callback registered with registerCallback gets onSuccess with a LoginResult whose
 * AccessToken.getToken() is the stand-in account's Facebook user id, "fb-100000000000001" (the
 * Firebase Auth stand-in reads a Facebook token as the user id). The text is "Log in with
 * Facebook" unless the layout sets one.
 */
public class LoginButton extends Button {

    private static final String USER_ID = "fb-100000000000001";

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** The stand-in account grants whatever is asked. */
    public void setReadPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        final FacebookCallback<LoginResult> answered = callback;
        if (answered == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answered.onSuccess(new LoginResult(new AccessToken(USER_ID)));
            }
        });
    }
}
