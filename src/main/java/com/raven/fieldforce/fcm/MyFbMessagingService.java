/*
 * Handles incoming FCM data messages and token changes. A message is used only when its data
 * carries type, title and message. For type newUpdateRequest, a notification linking to the store
 * page is posted when the message's updateVersion is above the installed versionCode. Any other
 * type is passed on as an ordered broadcast with action getPushNotification, held to this package.
 * showNotification and createNotificationChannel are static and take a Context, so they need no
 * service instance; on API 26 and later the channel should be created before a notification that
 * uses it is posted. onNewToken stores the token and writes it under users/<uid>/fcmToken in the
 * Realtime Database when a non-anonymous user is signed in.
 */
package com.raven.fieldforce.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raven.fieldforce.R;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

/*
    FCM data message format:

        {
            "data": {
              "title":"<string title>",
              "message":"<string message>",
              "type":"<string type>"
            }
        }
*/

public class MyFbMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFbMessagingService";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String notificationTitle, notificationBody, notificationType;

        // Messages with an empty data map do nothing here.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> map = remoteMessage.getData();
            notificationType = map.containsKey("type") ? map.get("type") : null;
            notificationTitle = map.containsKey("title") ? map.get("title") : null;
            notificationBody = map.containsKey("message") ? map.get("message") : null;

            // All three fields are required; a message lacking any of them is dropped with no
            // notification and no broadcast.
            if (notificationType == null || notificationTitle == null || notificationBody == null) {
                return;
            }
            // The same three fields travel on as extras, to the notification's activity or to the
            // broadcast receivers.
            Bundle bundle = new Bundle();
            bundle.putString("title", notificationTitle);
            bundle.putString("message", notificationBody);
            bundle.putString("type", notificationType);

            if (notificationType.equals("newUpdateRequest")) {

                // versionCode stays 0 if the package lookup fails, so any update version above 0
                // then counts as newer.
                int versionCode = 0;
                try {
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String updateVersion = map.containsKey("updateVersion") ? map.get("updateVersion") : null;
                // Without updateVersion the new code is 1, so the notice shows only when the
                // installed versionCode is 0. Example: installed 5 with updateVersion "7" gives 7
                // > 5 and a notification, while "5" gives none.
                long newVersionCode = updateVersion != null ? Long.parseLong(updateVersion) : 1;
                if (newVersionCode > versionCode) {
                    Intent intent;
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    } catch (ActivityNotFoundException anfe) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    }

                    createNotificationChannel(MyFbMessagingService.this, notificationType);
                    // Request code 2 is both the PendingIntent's request code and the notification
                    // id, so a later update notice replaces an earlier one still on screen.
                    showNotification(MyFbMessagingService.this, intent, bundle, notificationTitle, notificationBody, notificationType, 2);
                }

            } else {

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setAction("getPushNotification");
                // Android 8 and later deliver a broadcast to a manifest receiver only when it names its package;
                // naming it also keeps other apps from reading the push or stopping the ordered broadcast.
                intent.setPackage(getPackageName());
                // Being ordered, the broadcast reaches receivers one at a time by priority, and
                // any of them may abort it before the rest see it; receivers need no permission.
                sendOrderedBroadcast(intent, null);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The token is stored locally even when no user is signed in, so the stored copy stays
        // current either way.
        PreferenceStore.setFcmToken(token);
        uploadTokenIfSignedIn(token);
    }

    /**
     * Changes the passed intent in place: the bundle's extras are added and its flags are
     * replaced. requestCode also serves as the notification id. Nothing is posted when
     * notifications are off in PreferenceStore.
     */
    public static void showNotification(Context context, Intent intent, Bundle bundle, String title, String body, String type, int requestCode) {
        // Turned off in Settings, a push posts nothing.
        if (!PreferenceStore.isNotificationOn()) {
            return;
        }

        intent.putExtras(bundle);
        // The target activity starts in a new task, clearing any task already holding it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        // Starts on the default channel; only newUpdateRequest and newMemberRequest switch to
        // their own channels, which createNotificationChannel makes for those two types.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id_default));

        if (type.equals("newUpdateRequest")) {
            notificationBuilder.setChannelId(context.getString(R.string.channel_id_new_app_update));
        } else if (type.equals("newMemberRequest")) {
            notificationBuilder.setChannelId(context.getString(R.string.channel_id_new_member_request));
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Below API 26 the priority decides how prominently the notification shows; from API 26
        // on, the channel's importance does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Default vibration only; the sound is set separately to the default notification tone.
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an id that is already showing replaces that notification.
        notificationManager.notify(requestCode, notificationBuilder.build());
    }

    /**
     * Makes a high-importance channel for newMemberRequest or newUpdateRequest on API 26 and
     * later, and does nothing in any other case.
     */
    public static void createNotificationChannel(Context context, String notificationType) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = null;
            String channelTitle = null;
            String channelDescription = null;
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

            if (notificationType.equals("newMemberRequest")) {
                channelId = context.getString(R.string.channel_id_new_member_request);
                channelTitle = context.getString(R.string.channel_name_new_member_request);
                channelDescription = context.getString(R.string.channel_description_new_member_request);
                channelImportance = NotificationManager.IMPORTANCE_HIGH;
            } else if (notificationType.equals("newUpdateRequest")) {
                channelId = context.getString(R.string.channel_id_new_app_update);
                channelTitle = context.getString(R.string.channel_name_app_update);
                channelDescription = context.getString(R.string.channel_description_app_update);
                channelImportance = NotificationManager.IMPORTANCE_HIGH;

            }

            // Other types get no channel here; their notifications keep the default channel id.
            if (channelId == null) {
                return;
            }

            NotificationChannel channel = new NotificationChannel(channelId, channelTitle, channelImportance);
            channel.setDescription(channelDescription);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // getSystemService may return null, in which case no channel is registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * updateChildren writes only fcmToken, so the user node's other fields are kept. No completion
     * listener is attached, so a failed write goes unreported.
     */
    private void saveFcmToken(String fcmToken, String uid) {

        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> map = new HashMap<>();
        map.put("fcmToken", fcmToken);
        db.child("users").child(uid).updateChildren(map);
    }

    private void uploadTokenIfSignedIn(String fcmToken) {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // A null token or a signed-out state uploads nothing, and anonymous accounts are skipped
        // below.
        if (fcmToken != null && firebaseUser != null) {

            boolean isAnonymous = firebaseUser.isAnonymous();

            if(!isAnonymous) {
                saveFcmToken(fcmToken, firebaseUser.getUid());
            }
        }
    }

}
