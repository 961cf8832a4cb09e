// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base of the app's push service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing delivers pushes by itself here: a push is given by calling onMessageReceived on the
 * service, and a new token by calling onNewToken, as FCM would.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
