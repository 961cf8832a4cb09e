/*
 * Drives InitialActivity under Robolectric through four start-up paths: the first-run tour, the
 * update dialogs chosen from the Realtime Database node "appInfo", a Play services check shadowed
 * to fail and then pass, and a signed-in user sent on to HomeActivity. Each test builds a fresh
 * splash and idles the main looper twice before reading the screen. The version test writes its
 * config before launching and clears the node in a finally block, so later tests start without
 * one. ShadowPlayServices keeps its answer in a static field that the test changes between
 * lifecycle steps.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The splash's first-run tour, the update dialogs at launch, a signed-in user's start. */
public class StartAndTourTest extends AppTest {

    /** Launches InitialActivity as the launcher does and lets the splash finish. */
    static InitialActivity launch() {
        InitialActivity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        idle();
        // The second pass runs work that the first pass queued on the main looper.
        idle();
        return splash;
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void tourHasFourPagesAndThenOffersLoginAndRegistration() {
        InitialActivity splash = launch();
        TextView next = splash.findViewById(R.id.nextButton);
        TextView previous = splash.findViewById(R.id.previousButton);
        assertEquals("Start tour", text(next));
        assertEquals("Skip tour", text(previous));

        next.performClick();
        idle();
        Dialog tour = ShadowDialog.getLatestDialog();
        ViewPager pager = tour.findViewById(R.id.pager);
        TextView tourNext = tour.findViewById(R.id.nextButton);
        View tourPrevious = tour.findViewById(R.id.previousButton);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Next", text(tourNext));
        // Previous on the first page wraps to the last one: from page 0 it lands on page 3, whose
        // label becomes "Finish".
        tourPrevious.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Finish", text(tourNext));
        // Page 2 is not the last, so the label goes back to "Next".
        tourPrevious.performClick();
        assertEquals("Next", text(tourNext));
        // The first Next moves from page 2 to page 3; the second, now "Finish", closes the tour.
        tourNext.performClick();
        tourNext.performClick();
        idle();

        assertFalse(tour.isShowing());
        assertEquals("Login", text(next));
        assertEquals("Registration", text(previous));
    }

    @Test
    public void newerVersionsShowTheForcedOrTheOptionalUpdateDialog() {
        // The administrator's version config; the installed versionCode is 1.
        DatabaseReference appInfo = FirebaseDatabase.getInstance().getReference().child("appInfo");
        try {
            // With versionCode 1 installed, mandatory 2 is above it, so the forced dialog is
            // expected rather than the optional one.
            appInfo.child("updateVersion").setValue(3);
            appInfo.child("mandatoryVersion").setValue(2);
            InitialActivity splash = launch();
            AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(splash.getString(R.string.update_required_message),
                    text(forced.findViewById(android.R.id.message)));
            forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button opens the store view but leaves the dialog up, and the login
            // buttons stay hidden.
            assertTrue(forced.isShowing());
            assertEquals(Intent.ACTION_VIEW, shadowOf(splash).getNextStartedActivity().getAction());
            assertEquals(View.GONE, splash.findViewById(R.id.splashScreenBottomLay).getVisibility());

            // Mandatory 1 is no longer above the installed 1, while update 3 still is, so only the
            // optional dialog appears.
            appInfo.child("mandatoryVersion").setValue(1);
            splash = launch();
            AlertDialog optional = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(splash.getString(R.string.update_available_message),
                    text(optional.findViewById(android.R.id.message)));
            // Declining the optional update lets the splash go on and show its buttons.
            optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(View.VISIBLE, splash.findViewById(R.id.splashScreenBottomLay).getVisibility());
        } finally {
            // Removes the whole node so that no version config leaks into other tests.
            appInfo.setValue(null);
        }
    }

    /** The device's Play services: out of date until the user updates them. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * Static, so the test can set it before the activity exists and change it while the
         * activity is alive.
         */
        static int result;

        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return result;
        }
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void startGoesOnOncePlayServicesAreUpdated() {
        ShadowPlayServices.result = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class).setup();
        idle();
        idle();
        View buttons = controller.get().findViewById(R.id.splashScreenBottomLay);
        assertEquals(View.GONE, buttons.getVisibility());

        // The user updates them from the dialog and comes back.
        ShadowPlayServices.result = ConnectionResult.SUCCESS;
        // Resuming makes the splash check Play services again, now with SUCCESS.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }

    @Test
    public void signedInUserWithAStoredRecordGoesHome() {
        signUp("Salma");
        ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class).setup();
        idle();
        idle();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop();
        // After starting HomeActivity, the splash has finished itself.
        assertTrue(controller.get().isFinishing());
    }
}
