/*
 * Turns a broadcast carrying "title", "message" and "type" extras into a notification that opens
 * HomeActivity with the type attached. A broadcast missing any of the three, or with any type
 * other than "newMemberRequest", ends without a notification. For the accepted type it uses
 * request code 3, sets up the type's channel through MyFbMessagingService and then shows the
 * notification, passing on the full extras bundle.
 */
package com.raven.fieldforce.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.fcm.MyFbMessagingService;

public class PushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String title = null, message = null, notificationType = null;
            if (extras.getString("title") != null) {
                title = extras.getString("title");
            }
            if (extras.getString("message") != null) {
                message = extras.getString("message");
            }
            if (extras.getString("type") != null) {
                notificationType = extras.getString("type");
            }

            if (title != null && message != null && notificationType != null) {

                Intent homeIntent = new Intent(context, HomeActivity.class);
                homeIntent.putExtra("type", notificationType);

                // -1 marks a type that has no request code; only "newMemberRequest" maps to one.
                int requestCode = -1;
                if (notificationType.equals("newMemberRequest")) {
                    requestCode = 3;
                }
                if (requestCode == -1) {
                    return;
                }
                MyFbMessagingService.createNotificationChannel(context, notificationType);
                MyFbMessagingService.showNotification(context, homeIntent, extras, title, message, notificationType, requestCode);
            }

        }

    }
}
