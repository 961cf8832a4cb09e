/*
 * Drives the splash's login screen under Robolectric for each way of registering or logging in:
 * email and password, a phone number with an SMS code, Google and Facebook, plus the display-name
 * dialog and the retry after an interrupted setup. Each test reaches the screen through
 * openLoginScreen, fills fields by id, clicks and idles the main looper. It then checks field
 * errors, dialogs, the FirebaseAuth current user, whether HomeActivity was started and the
 * Firestore user record. The helpers share the splash field, so openLoginScreen or
 * StartAndTourTest.launch must run before any helper that reads it.
 */
package com.raven.fieldforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hbb20.CountryCodePicker;
import com.raven.fieldforce.utils.PreferenceStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Registering, logging in, the display name and an interrupted setup, from the splash. */
public class AccountTest extends AppTest {

    /**
     * Set by openLoginScreen or by the interrupted-setup test; string, wentHome, pickPhoneNumber
     * and pickGoogleAccount read it, so it must be set before they run.
     */
    private InitialActivity splash;

    /** From the splash as a new user: skip the tour, then Login or Registration; the login screen's view. */
    private View openLoginScreen(boolean registration) {
        splash = StartAndTourTest.launch();
        click(splash, R.id.previousButton);
        click(splash, registration ? R.id.previousButton : R.id.nextButton);
        // Both choices show the fragment tagged LoginFragment, and the field helpers search its
        // view rather than the activity.
        return splash.getSupportFragmentManager().findFragmentByTag("LoginFragment").getView();
    }

    /**
     * Idling after the click lets the work the click posts to the main looper run before the test
     * checks anything.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * String.valueOf turns a null error into the text "null", so an assertEquals against a string
     * resource fails instead of throwing when no error is set.
     */
    private static String error(View root, int id) {
        return String.valueOf(((EditText) root.findViewById(id)).getError());
    }

    private String string(int id) {
        return splash.getString(id);
    }

    /** Whether the splash went on to HomeActivity (the phone-number picker was started before it). */
    private boolean wentHome() {
        Intent intent;
        // Each getNextStartedActivity call removes one intent, so intents with no component or for
        // another class are passed over; once this returns false the queue is empty.
        while ((intent = shadowOf(splash).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private static DocumentSnapshot userRecord() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // getResult is called on the read at once, with no wait, so the read must already have
        // completed; a current user must also exist, or getUid is called on null.
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult();
    }

    /** An email account with a name and a user record, signed out again; its email. */
    private static String existingAccount(String name) {
        signUp(name);
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        FirebaseAuth.getInstance().signOut();
        return email;
    }

    /** Answers the phone-number hint picker that the login screen opens, as the user picks a number. */
    private String pickPhoneNumber(View screen) {
        // %08d pads the random tail to eight digits, so nextInt giving 12345 yields
        // +8801700012345; the picker must then show exactly this text.
        String number = String.format(Locale.US, "+88017%08d", new Random().nextInt(100000000));
        Intent answer = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder(number).build());
        // The answer goes back under the request code of the last intent-sender request, which is
        // the hint picker the login screen opened when it was shown.
        shadowOf(splash).callOnActivityResult(shadowOf(splash).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, answer);
        idle();
        CountryCodePicker picker = screen.findViewById(R.id.countryCodePicker);
        assertEquals(number, picker.getFullNumberWithPlus());
        return number;
    }

    /** The code the Auth stand-in "sent": the last 6 characters of its last log line. */
    private static String sentCode() {
        // The code comes from the last line logged under the FirebaseAuth tag, so any later log
        // under that tag before this call would give the wrong six characters.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        String line = logs.get(logs.size() - 1).msg;
        return line.substring(line.length() - 6);
    }

    private static void submitCode(Dialog smsDialog, String code) {
        ((EditText) smsDialog.findViewById(R.id.smsCode)).setText(code);
        // The idle after pressing the positive button lets the verification finish before the
        // caller checks the result.
        smsDialog.findViewById(R.id.positiveButton).performClick();
        idle();
    }

    /** Answers the Google account picker, as the user picks the account with this email. */
    private void pickGoogleAccount(String email) {
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        // The result carries only an email extra, and that email decides which account the Google
        // login ends up as.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("email", email));
        idle();
    }

    @Test
    public void registerWithEmailAndPassword() {
        View screen = openLoginScreen(true);
        // Each field is wrong in its own way (no user name, an email without @, a five-character
        // password and a confirmation that differs), so one click must show all four errors.
        type(screen, R.id.emailAddress, "rina.example.com");
        type(screen, R.id.password, "12345");
        type(screen, R.id.confirmPassword, "123456");
        click(screen, R.id.login);
        assertEquals(string(R.string.this_field_is_required), error(screen, R.id.userName));
        assertEquals(string(R.string.please_insert_valid_email_address), error(screen, R.id.emailAddress));
        assertEquals(string(R.string.password_field_must_greater_or_equal_six_character), error(screen, R.id.password));
        assertEquals(string(R.string.password_and_confirm_password_must_equal_each_other),
                error(screen, R.id.confirmPassword));
        // Failed validation must stop before any account is made.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // unique keeps the address new, so registration cannot collide with an account left by
        // another test.
        String email = unique("rina") + "@example.com";
        type(screen, R.id.userName, "Rina");
        type(screen, R.id.emailAddress, email);
        type(screen, R.id.password, "secret1");
        type(screen, R.id.confirmPassword, "secret1");
        click(screen, R.id.login);
        assertTrue(wentHome());
        // After navigation, the record must hold both the typed name and the email.
        assertEquals("Rina", userRecord().getString("userName"));
        assertEquals(email, userRecord().getString("userEmail"));
    }

    @Test
    public void registerWithPhoneNumberAndSmsCode() {
        View screen = openLoginScreen(true);
        String number = pickPhoneNumber(screen);
        type(screen, R.id.userName, "Sumi");
        click(screen, R.id.login);
        // The SMS dialog is captured before any later dialog can replace it as the latest, and the
        // code is read right after the click that sent it.
        Dialog smsDialog = ShadowDialog.getLatestDialog();
        String code = sentCode();

        // A five-digit code is refused inside the dialog itself with sms_code_error, before any
        // verification.
        submitCode(smsDialog, "12345");
        assertEquals(string(R.string.sms_code_error), error(smsDialog.getWindow().getDecorView(), R.id.smsCode));
        // A six-digit wrong code, chosen so that it can never equal the sent one, passes the
        // length check but fails verification; that shows an AlertDialog and leaves no signed-in
        // user.
        submitCode(smsDialog, code.equals("000000") ? "111111" : "000000");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The same dialog still takes the right code afterwards: it closes, the app goes home and
        // the record stores the picked number.
        submitCode(smsDialog, code);
        assertFalse(smsDialog.isShowing());
        assertTrue(wentHome());
        assertEquals("Sumi", userRecord().getString("userName"));
        assertEquals(number, userRecord().getString("userPhoneNumber"));
    }

    @Test
    public void logInWithEmailAndPassword() {
        // The account is made and signed out before the screen opens, so this login signs in an
        // existing user.
        String email = existingAccount("Omar");
        View screen = openLoginScreen(false);
        type(screen, R.id.emailAddress, email);
        type(screen, R.id.password, "secret1");
        click(screen, R.id.login);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(wentHome());
        // No name is typed on this screen, so the name in PreferenceStore must come from the
        // stored account.
        assertEquals("Omar", PreferenceStore.getUser().userName);
    }

    @Test
    public void logInWithANewPhoneNumberAndGiveADisplayName() {
        View screen = openLoginScreen(false);
        String number = pickPhoneNumber(screen);
        click(screen, R.id.login);
        submitCode(ShadowDialog.getLatestDialog(), sentCode());

        // A number without a record asks for a display name once the code is accepted; that dialog
        // is the latest after submitCode has idled.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        type(nameDialog.getWindow().getDecorView(), R.id.userName, "Tania");
        nameDialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertTrue(wentHome());
        assertEquals("Tania", userRecord().getString("userName"));
        assertEquals(number, userRecord().getString("userPhoneNumber"));
    }

    @Test
    public void displayNameIsRequiredAndCancelSignsOut() {
        View screen = openLoginScreen(false);
        click(screen, R.id.googleLogin);
        // A never-used email has no stored record, so the name dialog opens after the Google pick.
        pickGoogleAccount(unique("nameless") + "@example.com");

        Dialog nameDialog = ShadowDialog.getLatestDialog();
        View nameView = nameDialog.getWindow().getDecorView();
        // Pressing OK with an empty name keeps the dialog open and sets
        // please_update_or_insert_user_name on the field.
        click(nameView, R.id.positiveButton);
        assertEquals(string(R.string.please_update_or_insert_user_name), error(nameView, R.id.userName));
        // Cancel closes the dialog and signs the new user out, so the splash never goes home.
        click(nameView, R.id.negativeButton);
        assertFalse(nameDialog.isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(wentHome());
    }

    @Test
    public void logInWithGoogle() {
        String email = existingAccount("Hasan");
        View screen = openLoginScreen(false);
        click(screen, R.id.googleLogin);
        // Picking the same email as the existing account signs in as that user.
        pickGoogleAccount(email);
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(wentHome());
    }

    @Test
    public void registerWithFacebook() {
        View screen = openLoginScreen(true);
        // Facebook registration takes the name typed on the login screen before the click, and the
        // record stores it.
        type(screen, R.id.userName, "Farid");
        click(screen, R.id.facebookLogin);
        assertTrue(wentHome());
        assertEquals("Farid", userRecord().getString("userName"));
    }

    @Test
    public void interruptedSetupFinishesOnRetryOnceOnline() {
        // As a registration stopped after the account was made leaves it (LoginFragment's onComplete
        // stores the new-user flag, its name-update failure the typed name).
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(unique("karim") + "@example.com", "secret1");
        // The stored new-user flag and name are what the splash finds at launch for an account
        // whose setup never finished.
        PreferenceStore.setNewUser(true);
        PreferenceStore.setUserName("Karim");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later; setting it to null makes
        // the device look offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Launching while offline shows InterruptFragment with check_internet and a visible retry
        // button instead of going home.
        splash = StartAndTourTest.launch();
        View dialog = splash.getSupportFragmentManager().findFragmentByTag("InterruptFragment").getView();
        assertEquals(string(R.string.check_internet), ((TextView) dialog.findViewById(R.id.statusMessage)).getText());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.retry).getVisibility());
        assertFalse(wentHome());

        // Restoring the saved network before retry lets the pending setup write the record with
        // the stored name and remove InterruptFragment.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        click(dialog, R.id.retry);
        assertTrue(wentHome());
        assertEquals("Karim", userRecord().getString("userName"));
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("InterruptFragment"));
    }
}
