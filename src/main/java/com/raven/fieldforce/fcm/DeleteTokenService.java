/*
 * Runs on the IntentService worker thread: it deletes the Firebase instance ID together with its
 * tokens, clears the stored FCM token, and then asks for a fresh instance ID. The new token is
 * stored when that request succeeds. deleteInstanceId blocks and can throw IOException, in which
 * case the stored token is kept and no new one is requested.
 */
package com.raven.fieldforce.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.raven.fieldforce.utils.PreferenceStore;

import java.io.IOException;

public class DeleteTokenService extends IntentService {

    public DeleteTokenService() {
        super(SERVICE_NAME);
    }

    public static final String SERVICE_NAME = "DeleteTokenService";

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // delete the instance ID and its tokens
            FirebaseInstanceId.getInstance().deleteInstanceId();

            // clear the locally stored FCM token.
           PreferenceStore.setFcmToken(null);

            //generate a new FCM token
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    // Runs later, after onHandleIntent has returned; only a successful request is
                    // handled here.
                    PreferenceStore.setFcmToken(instanceIdResult.getToken());
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
