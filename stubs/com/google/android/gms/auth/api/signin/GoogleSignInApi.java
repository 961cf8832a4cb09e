// Stand-in for Google Play services' GoogleSignInApi: Google sign-in through an account picker the host answers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * getSignInIntent returns an Intent with the action
 * "com.google.android.gms.auth.api.signin.PICK_ACCOUNT", which nothing resolves: the caller starts
 * it for a result, and the host answers as the account picker would, with an activity result whose
 * data Intent carries the chosen account in these String extras:
 * <ul>
 * <li>"email": the account's email address;</li>
 * <li>"idToken" (optional): the account's id token; when absent, the email is the id token.</li>
 * </ul>
 * getSignInResultFromIntent reads them: a null Intent gives null, an Intent with neither extra a
 * failed result (no account), otherwise a successful result with that account.
 */
public class GoogleSignInApi {

    private static final String ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.api.signin.PICK_ACCOUNT";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_ID_TOKEN = "idToken";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_PICK_ACCOUNT);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String email = data.getStringExtra(EXTRA_EMAIL);
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (email == null && idToken == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.ERROR));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, idToken), Status.RESULT_SUCCESS);
    }

    /** Nobody stays signed in to the stand-in picker, so signing out always succeeds. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>() {
            @Override
            public void setResultCallback(final ResultCallback<? super Status> callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(Status.RESULT_SUCCESS);
                    }
                });
            }
        };
    }
}
