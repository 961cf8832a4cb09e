/*
 * Hosts the main screen. It owns the custom toolbar (an animated title, a back button and a
 * notification button), the footer, and the Firebase sign-in state that other screens can read
 * through the public auth and currentUser fields. onCreate must run initAuth and then setupViews
 * before anything else. The lifecycle methods use auth and authListener, and the toolbar and
 * footer setters use the views that setupViews finds. The auth listener is attached only between
 * onStart and onStop. A flag set in onUserLeaveHint and cleared in onResume decides whether onStop
 * calls lockApp.
 */
package com.raven.fieldforce;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.raven.fieldforce.base.BaseActivity;
import com.raven.fieldforce.fragments.SettingsFragment;
import com.raven.fieldforce.login.PasscodeDialog;
import com.raven.fieldforce.utils.ErrorLogger;

public class MainActivity extends BaseActivity {

    /**
     * Public so other screens can reach the Firebase instance; it is set once in initAuth.
     */
    public FirebaseAuth auth;
    /**
     * Read once in initAuth, then kept current by authListener only while the activity is started,
     * so between onStop and onStart it can lag behind the real sign-in state.
     */
    public FirebaseUser currentUser;
    private FirebaseAuth.AuthStateListener authListener;
    private ImageButton notificationButton,backButton;

    /**
     * True only from onUserLeaveHint until the next onResume; onStop reads it to decide whether to
     * call lockApp.
     */
    private boolean lockOnStop =false;
    private TextView titleView;
    private LinearLayout footerLayout;
    /**
     * Reads the current user at once, so currentUser is usable before the listener first fires,
     * then builds the listener; registering it is left to onStart.
     */
    private void initAuth() {

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        // Each time this callback runs, it refreshes currentUser and logs whether someone is
        // signed in. It is registered from onStart to onStop.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    // User is signed in
                    logDebug("onAuthStateChanged:signed_in:" + currentUser.getUid());
                } else {
                    // User is signed out
                    logDebug("onAuthStateChanged:signed_out");
                }
            }
        };

    }

    /**
     * Must run after setContentView, because it looks up views in activity_main. The toolbar's
     * built-in title is turned off so only titleView shows text. The back button calls
     * onBackPressed, so it gets the same passcode handling as the system back key.
     */
    private void setupViews() {
        titleView = findViewById(R.id.toolbarTitle);
        backButton = findViewById(R.id.backButton);
        footerLayout = findViewById(R.id.footerLayout);
        notificationButton = findViewById(R.id.notificationButton);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Cross-fades the title. A visible title fades out over 250 ms, its text is swapped when that
     * ends, and it fades back in over 250 ms, 500 ms in all. A hidden title gets the new text at
     * once and only fades in. clearAnimation first stops any fade still running, so two quick
     * calls do not overlap.
     */
    @Override
    public void setToolbarTitle(final String title) {


        titleView.clearAnimation();
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.reset();
        fadeOut.setDuration(250);
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeIn.reset();
        fadeIn.setDuration(250);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The text changes only after the fade-out has finished, so the swap happens while
                // the title is faded out.
                titleView.setText(title);
                titleView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is marked VISIBLE at the end of the fade-in, so the next call takes the
                // fade-out path.
                titleView.setText(title);
                setTitleVisible(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // A hidden title has nothing to fade out, so it skips straight to the fade-in.
        if (titleView.getVisibility() != View.VISIBLE) {
            titleView.setText(title);
            titleView.startAnimation(fadeIn);
        } else {
            titleView.startAnimation(fadeOut);
        }
    }

    /**
     * true shows the back arrow and enables the button; false shows the home icon and disables the
     * button, so taps on it do nothing.
     */
    public void setBackEnabled(boolean status) {
        if (status) {
            backButton.setImageResource(R.drawable.primary_back_button);
            backButton.setEnabled(true);
        } else {
            backButton.setImageResource(R.drawable.top_home_icon);
            backButton.setEnabled(false);
        }

    }

    /**
     * INVISIBLE keeps the title's space in the toolbar, unlike the GONE used for the footer and
     * the notification button.
     */
    public void setTitleVisible(boolean status) {
        titleView.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    public void showTitleRes(int resId) {

        setToolbarTitle(getString(resId));

    }

    public void setFooterVisible(boolean status) {
        footerLayout.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    public void setNotificationVisible(boolean status) {
        notificationButton.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the passcode dialog under the tag PasscodeFragment. Any earlier dialog with that tag
     * is removed in the same transaction, so only one exists at a time. addToBackStack lets
     * onBackPressed close the dialog with popBackStack.
     */
    public void showPasscodeFragment(boolean isChangePasscode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("PasscodeFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment passcodeDialog = new PasscodeDialog();
        Bundle bundle = new Bundle();
        //default passcode
        bundle.putInt("keyForPasscode", -1);
        // The dialog reads keyForPasscode. It is 5 when changing the passcode, otherwise
        // -1.
        if (isChangePasscode) {
            bundle.putInt("keyForPasscode", 5);
        }
        // Arguments are attached only if the dialog's state has not been saved; show runs either
        // way.
        if (!passcodeDialog.isStateSaved()) {
            passcodeDialog.setArguments(bundle);
        }
        passcodeDialog.show(ft, "PasscodeFragment");
    }

    /**
     * Toolbar state for the settings screen: back enabled, footer and notification button hidden,
     * and the title faded to the settings string.
     */
    public void showSettingsToolbar() {
        setBackEnabled(true);
        setFooterVisible(false);
        setNotificationVisible(false);
        showTitleRes(R.string.settings);

    }

    /**
     * While a visible passcode dialog is open, back pops it off the back stack instead of leaving.
     * If the settings screen is showing underneath, its onResume is then called directly. In every
     * other case, including a dialog that exists but is not visible, the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        final PasscodeDialog passcodeDialog = (PasscodeDialog) fm.findFragmentByTag("PasscodeFragment");
        final SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag("SettingsFragment");
        if (passcodeDialog != null) {
            if (passcodeDialog.isVisible()) {
                fm.popBackStack();
                if (settingsFragment != null && settingsFragment.isVisible()) {
                    settingsFragment.onResume();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        logger = new ErrorLogger(this);
        initAuth();
        setupViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.actionNotifications) {
            // The notifications item is reported as handled with no further action; any other item
            // goes to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once back in the foreground, a later stop locks only if onUserLeaveHint runs again
        // first.
        lockOnStop =false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The user is leaving the app, so onStop locks it.
        lockOnStop = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        auth.addAuthStateListener(authListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed here to match the add in onStart, so the listener fires only while the activity
        // is started.
        auth.removeAuthStateListener(authListener);
        if (lockOnStop) {
            lockApp();
        }
    }
}
