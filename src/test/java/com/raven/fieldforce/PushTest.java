/*
 * Robolectric tests of the app's Firebase Cloud Messaging handling: MyFbMessagingService takes
 * data messages and new tokens, and sign-out starts DeleteTokenService. The push helper builds
 * each message from key/value pairs, and the tests hand it straight to onMessageReceived. Results
 * are read from the shadow NotificationManager, the application's recorded broadcasts,
 * PreferenceStore, Firestore and the Realtime Database. realtimeValue turns a one-off Realtime
 * Database read into a return value by running idle before it returns.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.raven.fieldforce.fcm.DeleteTokenService;
import com.raven.fieldforce.fcm.MyFbMessagingService;
import com.raven.fieldforce.fragments.MemberRequestsFragment;
import com.raven.fieldforce.utils.DeviceInfo;
import com.raven.fieldforce.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

public class PushTest extends AppTest {

    @Test
    public void memberRequestPushPostsANotificationThatOpensRequests() {
        // An invited user, who has no organization yet.
        signUp("Rahim");
        MyFbMessagingService service = Robolectric.buildService(MyFbMessagingService.class).create().get();
        ShadowNotificationManager notifications = notifications();

        // A message lacking its title is dropped.
        service.onMessageReceived(push("type", "newMemberRequest", "message", "Karim asks to join Acme"));
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertEquals(0, notifications.size());

        // With notifications turned off in Settings, a push posts none.
        PreferenceStore.setNotificationOn(false);
        service.onMessageReceived(push("type", "newMemberRequest", "title", "New request", "message", "Karim asks to join Acme"));
        idle();
        assertEquals(0, notifications.size());

        PreferenceStore.setNotificationOn(true);
        service.onMessageReceived(push("type", "newMemberRequest", "title", "New request", "message", "Karim asks to join Acme"));
        idle();
        // The member-request notification is fetched by its id, 3; the update push below uses id
        // 2.
        Notification notification = notifications.getNotification(3);
        assertNotNull(notification);
        Context app = RuntimeEnvironment.getApplication();
        // The push goes on only to the app's own receiver.
        assertEquals(app.getPackageName(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1).getPackage());
        assertEquals(app.getString(R.string.channel_id_new_member_request), notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager().getNotificationChannel(notification.getChannelId()).getImportance());
        assertEquals("New request", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Karim asks to join Acme", notification.extras.getString(Notification.EXTRA_TEXT));

        // Its tap opens HomeActivity, which shows the member requests.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(MemberRequestsFragment.class, shown.getClass());
    }

    @Test
    public void updatePushPostsTheStoreNotificationOnlyForANewerVersion() {
        // No signUp here, so update pushes must work without a signed-in user.
        MyFbMessagingService service = Robolectric.buildService(MyFbMessagingService.class).create().get();
        ShadowNotificationManager notifications = notifications();

        // The installed versionCode is 1: a lower updateVersion posts nothing.
        service.onMessageReceived(push("type", "newUpdateRequest", "title", "Update", "message", "Version 0", "updateVersion", "0"));
        assertEquals(0, notifications.size());

        service.onMessageReceived(push("type", "newUpdateRequest", "title", "Update", "message", "Version 2", "updateVersion", "2"));
        Notification notification = notifications.getNotification(2);
        assertNotNull(notification);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.channel_id_new_app_update), notification.getChannelId());
        assertNotNull(manager().getNotificationChannel(notification.getChannelId()));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // The data is a market URI naming the app's own package, so a tap opens its store page.
        assertEquals(Uri.parse("market://details?id=com.raven.fieldforce"), tap.getData());
    }

    @Test
    public void pushTokenIsKeptAndRegistered() {
        // signUp returns the uid. Signing out right after leaves an account to log back into later
        // with the same email.
        String uid = signUp("Rahim");
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        FirebaseAuth.getInstance().signOut();
        MyFbMessagingService service = Robolectric.buildService(MyFbMessagingService.class).create().get();

        // Nobody signed in: the token is only stored on the device.
        service.onNewToken("token-1");
        assertEquals("token-1", PreferenceStore.getFcmToken());
        assertNull(realtimeValue("users/" + uid + "/fcmToken"));

        // Launching subscribes to the allUser topic; signing in writes the device with the token.
        Activity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        idle();
        idle();
        // Topic subscription is checked by exact message text among Robolectric's captured log
        // lines for the FirebaseMessaging tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").stream().anyMatch(l -> l.msg.equals("Subscribed to topic allUser")));
        // The test clicks previous and then next to bring up the fragment tagged LoginFragment,
        // whose fields then take the signed-out account's credentials.
        click(splash, R.id.previousButton);
        click(splash, R.id.nextButton);
        Fragment login = ((InitialActivity) splash).getSupportFragmentManager().findFragmentByTag("LoginFragment");
        ((EditText) login.getView().findViewById(R.id.emailAddress)).setText(email);
        ((EditText) login.getView().findViewById(R.id.password)).setText("secret1");
        login.getView().findViewById(R.id.login).performClick();
        idle();
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The device document is keyed by DeviceInfo.getDeviceId() under the user. getResult is
        // read directly, so the get task must already be complete.
        Object device = FirebaseFirestore.getInstance().collection("users").document(uid)
                .collection("devices").document(DeviceInfo.getDeviceId()).get().getResult().get("fcmToken");
        assertEquals("token-1", device);

        // Signed in: a new token also goes to the Realtime Database under the user.
        service.onNewToken("token-2");
        assertEquals("token-2", PreferenceStore.getFcmToken());
        assertEquals("token-2", realtimeValue("users/" + uid + "/fcmToken"));
    }

    @Test
    public void signOutClearsTheUserAndRenewsTheToken() throws Exception {
        signUp("Rahim");
        HomeActivity home = launchHome();
        // The old token is stored first so that the later check can tell a renewed token from it.
        Robolectric.buildService(MyFbMessagingService.class).create().get().onNewToken("old-token");
        assertNotNull(PreferenceStore.getUser());

        home.navigationView.getMenu().performIdentifierAction(R.id.navSignOut, 0);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(PreferenceStore.getUser());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());

        // The system runs the started DeleteTokenService, which stores a new token.
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(DeleteTokenService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DeleteTokenService.class, started).create().startCommand(0, 1);
        // The loop polls up to 100 times at 20 ms while the stored token is null, so it relies on
        // the old token having been cleared. If the old token were still stored, the loop would
        // end at once and the next assertion would fail.
        for (int i = 0; i < 100 && PreferenceStore.getFcmToken() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        String token = PreferenceStore.getFcmToken();
        assertNotEquals("old-token", token);
        // The stored token must equal the one FirebaseInstanceId reports now, not just any new
        // value.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), token);
    }

    /**
     * Arguments alternate key and value. An odd count makes the last key read past the array end
     * and throws ArrayIndexOutOfBoundsException. A repeated key keeps its last value.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage.Builder("fieldforce@fcm.googleapis.com").setData(data).build();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /**
     * A one-element array lets the anonymous listener store the value, because captured locals
     * must be effectively final. The result is null if the path is empty or the callback has not
     * run by the time idle returns; the signed-out check relies on the empty case.
     */
    private static Object realtimeValue(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }
}
