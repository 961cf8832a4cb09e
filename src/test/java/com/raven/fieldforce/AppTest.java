package com.raven.fieldforce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.Organization;
import com.raven.fieldforce.utils.PreferenceStore;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;

/**
 * Base of the job tests: the host's part (Picasso's provider, signing out the stand-in's user left
 * by an earlier test), and the ways the app itself starts a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.raven.fieldforce.com.squareup.picasso");
        signOut();
    }

    /** Runs what is due on the main thread within the next second (Picasso batches by 200 ms). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Registers an email account with a display name and writes its user record, as LoginFragment
     * does after a registration; the user stays signed in.
     */
    public static String signUp(String name) {
        String email = unique("user") + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(
                new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        new FirestoreRepository().writeUserInfo(true, null);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Creates an organization owned by the signed-in user, as OrganizationsFragment does. */
    public static Organization createOrganization(String name) {
        Organization organization = new Organization();
        organization.organizationName = name;
        new FirestoreRepository().saveOrganization(false, organization, null);
        idle();
        return organization;
    }

    /** Launches the app; a signed-in user with a stored record goes on to HomeActivity. */
    public static HomeActivity launchHome() {
        Activity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        idle();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        idle();
        return home;
    }

    /** Signs out as HomeActivity's "Sign out" does. */
    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
        PreferenceStore.clearPreferences();
        HomeActivity.organizations.clear();
        HomeActivity.requests.clear();
    }

    /** Signs out, then logs in with the email account as LoginFragment does. */
    public static void switchTo(String email) {
        signOut();
        FirebaseAuth.getInstance().signInWithCredential(EmailAuthProvider.getCredential(email, "secret1"));
        new FirestoreRepository().getUserInfo(null);
        idle();
        new FirestoreRepository().writeUserInfo(false, null);
        idle();
    }

    /** The screen shown in HomeActivity's content. */
    public static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
