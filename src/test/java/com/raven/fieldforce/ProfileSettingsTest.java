/*
 * Robolectric tests that drive HomeActivity's profile, settings and about screens through its
 * navigation menu, and the passcode lock that InitialActivity and HomeActivity show. Each test
 * signs up with the inherited helpers and opens a screen with performIdentifierAction. It then
 * acts on views and checks view text, PreferenceStore state and the current Firebase user. The
 * passcode steps share the private helpers: passcodeDialog finds the dialog fragment by tag,
 * status reads its status line, and type taps keypad buttons through DIGITS. Each helper looks the
 * fragment up again on every call, so it acts on whichever passcode dialog the activity shows at
 * that moment.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.raven.fieldforce.login.PasscodeDialog;
import com.raven.fieldforce.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileSettingsTest extends AppTest {

    /**
     * Indexed by digit value, so type maps a character to its button with digit - '0': '7' gives
     * index 7 and passcodeButton7. Any character outside '0' to '9' falls outside the ten entries
     * and throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS = {R.id.passcodeButton0, R.id.passcodeButton1, R.id.passcodeButton2,
            R.id.passcodeButton3, R.id.passcodeButton4, R.id.passcodeButton5, R.id.passcodeButton6,
            R.id.passcodeButton7, R.id.passcodeButton8, R.id.passcodeButton9};

    /**
     * Runs under Robolectric's native graphics so that eraseColor, PNG compression and getPixel
     * work on real pixel data, which the colour checks below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileShowsTheUserAndRenamesThem() throws Exception {
        // The user's photo: a plain red square.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The 40-pixel width is what the polling loop below uses to recognise the loaded photo.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signUp("Rahim Uddin");
        // Gives the signed-up user a display name and a file URI for the photo, which are the
        // values the profile screen must show.
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder()
                .setDisplayName("Rahim Uddin").setPhotoUri(Uri.fromFile(photo)).build());
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navProfile, 0);
        idle();

        TextView name = home.findViewById(R.id.userName);
        assertEquals("Rahim Uddin", name.getText().toString());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(), ((TextView) home.findViewById(R.id.userEmail)).getText().toString());
        assertEquals(home.getString(R.string.phone_number_not_found), ((TextView) home.findViewById(R.id.userPhone)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.changePassword).getVisibility());
        // Picasso loads the photo through CircleTransformation: red inside, clear at the corners.
        ImageView picture = home.findViewById(R.id.profilePic);
        Bitmap shown = null;
        // The photo loads asynchronously, so this polls up to 100 times at 20 ms, about two
        // seconds, and keeps the first bitmap that is 40 wide. A bitmap of any other width counts
        // as not loaded yet. If the photo never arrives, shown stays null and the pixel checks
        // throw NullPointerException.
        for (int i = 0; i < 100 && shown == null; i++) {
            Thread.sleep(20);
            idle();
            Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            shown = bitmap.getWidth() == 40 ? bitmap : null;
        }
        // (20, 20) is the centre of the 40-pixel square, and (0, 0) is its top-left corner, which
        // lies outside the circle cut from it.
        assertEquals(Color.RED, shown.getPixel(20, 20));
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));

        click(home, R.id.editName);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        assertEquals("Rahim Uddin", input.getText().toString());
        // An empty name is refused: the positive button puts the empty_error message on the field
        // and leaves the dialog open for another try.
        input.setText("");
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(home.getString(R.string.empty_error), input.getError().toString());
        assertTrue(dialog.isShowing());

        // A non-empty name closes the dialog and must reach three places: the profile text, the
        // Firebase user's display name and the drawer header.
        input.setText("Karim Ahmed");
        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Karim Ahmed", name.getText().toString());
        assertEquals("Karim Ahmed", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        TextView header = home.navigationView.getHeaderView(0).findViewById(R.id.navHeaderName);
        assertEquals("Karim Ahmed", header.getText().toString());
    }

    @Test
    public void passcodeIsSetTurnedOffAndOnAndChanged() {
        signUp("Rahim");
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navSettings, 0);
        idle();
        // This title follows the passcode state: please_on while none is active and please_off
        // once one is on. It is checked after each switch below.
        TextView title = home.findViewById(R.id.settingsPasscodeTitle);
        assertEquals(home.getString(R.string.please_on_passcode), title.getText().toString());

        // No passcode yet: enter a new one, then confirm it (a mismatch is refused once).
        click(home, R.id.settingsPasscodeLay);
        // The second entry, 9999, does not match the first, 1234. It brings the wrong-passcode
        // toast and the not-matched status, and the dialog stays open, so the next entry still
        // confirms against 1234.
        type(home, "1234");
        type(home, "9999");
        assertEquals(home.getString(R.string.wrong_passcode_please_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.passcode_not_matched), status(home));
        type(home, "1234");
        assertEquals(home.getString(R.string.passcode_set_successfully), ShadowToast.getTextOfLatestToast());
        // A null lookup shows that the dialog fragment has been removed once the passcode is
        // saved.
        assertNull(passcodeDialog(home));
        assertEquals("1234", PreferenceStore.getUserPasscode());
        assertTrue(PreferenceStore.isPasscodeMode());
        assertEquals(home.getString(R.string.please_off_passcode), title.getText().toString());

        // Turn it off: a wrong passcode is refused, the right one turns it off.
        click(home, R.id.settingsPasscodeLay);
        // Turning the passcode off checks against the stored 1234, so 4321 gets the same refusal
        // toast as a mismatch.
        type(home, "4321");
        assertEquals(home.getString(R.string.wrong_passcode_please_try_again), ShadowToast.getTextOfLatestToast());
        type(home, "1234");
        assertEquals(home.getString(R.string.passcode_off_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceStore.isPasscodeMode());
        assertEquals(home.getString(R.string.please_on_passcode), title.getText().toString());

        // And on again.
        click(home, R.id.settingsPasscodeLay);
        // Turning it on again takes a single entry of the stored passcode, not a new one.
        type(home, "1234");
        assertEquals(home.getString(R.string.passcode_on_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceStore.isPasscodeMode());

        // A long press changes it: the old passcode, then the new one twice.
        home.findViewById(R.id.settingsPasscodeLay).performLongClick();
        idle();
        type(home, "1234");
        type(home, "5678");
        type(home, "5678");
        assertEquals(home.getString(R.string.passcode_changed_successfully), ShadowToast.getTextOfLatestToast());
        assertNull(passcodeDialog(home));
        assertEquals("5678", PreferenceStore.getUserPasscode());
    }

    @Test
    public void theAppAsksForThePasscodeWhenLaunchedAndWhenLeft() {
        signUp("Rahim");
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navSettings, 0);
        idle();
        // Entering 2468 twice sets the passcode and turns passcode mode on, as the previous test
        // shows.
        click(home, R.id.settingsPasscodeLay);
        type(home, "2468");
        type(home, "2468");

        // Launched again: the passcode comes before Home, and a wrong one is refused.
        InitialActivity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        idle();
        idle();
        assertEquals(home.getString(R.string.please_insert_your_passcode), status(splash));
        type(splash, "1111");
        assertEquals(home.getString(R.string.wrong_passcode_please_try_again), ShadowToast.getTextOfLatestToast());
        assertNotNull(passcodeDialog(splash));
        // Clears earlier start requests so that the activity read after the right passcode is
        // known to be started by it.
        shadowOf(splash).clearNextStartedActivities();
        type(splash, "2468");
        assertEquals(home.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // Left with Home and come back to: locked until the right passcode closes the lock.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.userLeaving().pause().stop().restart().resume();
        idle();
        home = controller.get();
        assertEquals(home.getString(R.string.please_insert_your_passcode), status(home));
        type(home, "2468");
        assertNull(passcodeDialog(home));
    }

    @Test
    public void notificationsTurnOffAndOn() {
        signUp("Rahim");
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navSettings, 0);
        idle();
        TextView title = home.findViewById(R.id.settingsNotificationTitle);
        Switch toggle = home.findViewById(R.id.settingsNotificationSwitch);
        assertTrue(toggle.isChecked());
        assertEquals(home.getString(R.string.please_off_notification), title.getText().toString());

        // Clicking the row flips the switch, the stored flag and the title together.
        click(home, R.id.settingsNotificationLay);
        assertFalse(toggle.isChecked());
        assertFalse(PreferenceStore.isNotificationOn());
        assertEquals(home.getString(R.string.please_on_notification), title.getText().toString());

        // Clicking the switch itself reverses them, so both views drive the same setting.
        click(home, R.id.settingsNotificationSwitch);
        assertTrue(PreferenceStore.isNotificationOn());
        assertEquals(home.getString(R.string.please_off_notification), title.getText().toString());
    }

    @Test
    public void aboutPageShowsTheInformation() {
        signUp("Rahim");
        HomeActivity home = launchHome();
        home.navigationView.getMenu().performIdentifierAction(R.id.navAboutUs, 0);
        idle();
        assertEquals(home.getString(R.string.about_us_description), ((TextView) home.findViewById(R.id.description)).getText().toString());
        // Compares the resource id that Robolectric recorded for the drawable rather than the
        // drawable itself.
        assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) home.findViewById(R.id.infoImage)).getDrawable()).getCreatedFromResId());
        assertEquals(home.getString(R.string.about_us), ((TextView) home.findViewById(R.id.toolbarTitle)).getText().toString());
        assertTrue(home.navigationView.getMenu().findItem(R.id.navAboutUs).isChecked());
    }

    /**
     * Returns null when no fragment tagged PasscodeFragment is attached; the tests use this to
     * prove that the dialog has closed.
     */
    private static PasscodeDialog passcodeDialog(FragmentActivity home) {
        return (PasscodeDialog) home.getSupportFragmentManager().findFragmentByTag("PasscodeFragment");
    }

    /**
     * Needs a showing passcode dialog; with none, passcodeDialog returns null and this throws
     * NullPointerException.
     */
    private static String status(FragmentActivity home) {
        return ((TextView) passcodeDialog(home).getDialog().findViewById(R.id.passcodeStatus)).getText().toString();
    }

    /** Taps the digits on the passcode dialog's keypad. */
    private static void type(FragmentActivity home, String code) {
        // The dialog is read once per call, and idle runs only after the last digit has been
        // tapped.
        Dialog dialog = passcodeDialog(home).getDialog();
        for (char digit : code.toCharArray()) {
            dialog.findViewById(DIGITS[digit - '0']).performClick();
        }
        idle();
    }
}
