// Stand-in for Google Play services' CredentialsApi: the phone-number hint picker, answered by the host.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * getHintPickerIntent returns a PendingIntent for an activity Intent with the action
 * "com.google.android.gms.auth.api.credentials.PICK_HINT", which nothing resolves: the caller starts
 * its IntentSender for a result, and the host answers as the picker would, with an activity result
 * whose data Intent carries the chosen phone number as a Credential (see Credential.Builder) under
 * Credential.EXTRA_KEY; Credential.getId() is the phone number.
 */
public class CredentialsApi {

    private static final String ACTION_PICK_HINT = "com.google.android.gms.auth.api.credentials.PICK_HINT";

    public CredentialsApi() {
    }

    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        return PendingIntent.getActivity(client.getContext(), 0, new Intent(ACTION_PICK_HINT),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
