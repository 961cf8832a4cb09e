// Stand-in for Firebase Instance ID's FirebaseInstanceId: hands out the app instance's push token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.Random;

/**
 * The token is made on first request and kept until deleteInstanceId; the next request then makes
 * a new one. Tasks are returned already completed. Nothing calls the app's onNewToken here.
 */
public class FirebaseInstanceId {

    private static final String ALPHANUMERICS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            // an instance id, a colon, then the token proper
            token = randomString(11) + ":" + randomString(140);
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }

    /** Nothing here can fail, but the real call declares IOException. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }

    private static String randomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(ALPHANUMERICS.charAt(random.nextInt(ALPHANUMERICS.length())));
        }
        return text.toString();
    }
}
