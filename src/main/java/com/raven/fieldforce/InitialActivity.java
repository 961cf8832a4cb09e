/*
 * Runs the launch screen: a splash icon fades in, and each resume starts an update check and a
 * Play services check. Two triggers call decideNextScreen: the end of the splash animation and the
 * callback of the update check. decideNextScreen compares this build's version code with stored
 * codes, then either shows an update dialog (setting startupState to 1) or calls navigateOnStart,
 * which the startupChecked guard lets act at most once. navigateOnStart routes to login, the
 * interrupt dialog, the passcode lock or Home, or, with no user, shows the bottom buttons. Those
 * buttons offer a four-page tour dialog until its completion is saved, then offer login and
 * registration.
 */
package com.raven.fieldforce;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.raven.fieldforce.adapters.TourPagerAdapter;
import com.raven.fieldforce.app.MyApp;
import com.raven.fieldforce.base.BaseActivity;
import com.raven.fieldforce.data.DatabaseRepository;
import com.raven.fieldforce.login.InterruptDialog;
import com.raven.fieldforce.login.LoginFragment;
import com.raven.fieldforce.login.PasscodeDialog;
import com.raven.fieldforce.fragments.LoginInitialFragment;
import com.raven.fieldforce.models.Tour;
import com.raven.fieldforce.utils.ConnectivityHelper;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;

public class InitialActivity extends BaseActivity {

    /**
     * Screen density taken in onCreate and used to turn the tour indicator sizes into pixels; it
     * stays 1 until an instance is created.
     */
    public static float density = 1;
    /**
     * Set by openHome so that onStop finishes this activity; onResume clears it.
     */
    private boolean homeStarted = false;
    /**
     * Assigned only in onCreate; navigateOnStart routes on it.
     */
    private FirebaseUser currentUser;
    private RelativeLayout splashIconLayout;

    private TextView nextButton, previousButton, splashMessage;
    private Dialog tourDialog;
    private Dialog playServicesDialog;

    /**
     * Reset to -1 on each onResume. It is 1 once decideNextScreen has shown an update dialog,
     * which keeps the animation and update callbacks from deciding again. Only the failure branch
     * sets 0.
     */
    private int startupState = -1;
    /**
     * Makes navigateOnStart act at most once per instance, once Play services are available. Both
     * the splash animation end and the update check can call it.
     */
    private boolean startupChecked = false;
    private LinearLayout bottomLayout;

    private void subscribeAllUsers() {
        FirebaseMessaging.getInstance().subscribeToTopic("allUser");
    }

    private void startSplashAnimation() {
        splashIconLayout = findViewById(R.id.splashIconLay);
        // Fades the icon from transparent to opaque over one second.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatMode(0);

        splashIconLayout.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashIconLayout.setVisibility(View.VISIBLE);
                // A 1 means the update callback already showed an update dialog. Otherwise this is
                // one of the two triggers of decideNextScreen, the other being fetchStartupConfig.
                if (startupState != 1){
                    decideNextScreen();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Labels follow the saved tour flag, which the click handlers in bindViews read too. After the
     * tour, next means login and previous means registration. Before it, they start or skip the
     * tour.
     */
    private void updateBottomButtons() {
        bottomLayout.setVisibility(View.VISIBLE);
        if (PreferenceStore.getInitialTourStatus()) {
            splashMessage.setVisibility(View.INVISIBLE);
            nextButton.setText(R.string.login);
            previousButton.setText(R.string.registration);
        } else {
            splashMessage.setVisibility(View.VISIBLE);
            splashMessage.setText(R.string.do_you_want_to_start_tour);
            nextButton.setText(R.string.startTour);
            previousButton.setText(R.string.skipTour);
        }
    }

    private void bindViews() {
        bottomLayout = findViewById(R.id.splashScreenBottomLay);
        splashMessage = findViewById(R.id.splashScreenMessage);
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceStore.getInitialTourStatus()) {
                    showLoginFragment(false);
                } else {
                    showTourDialog();
                }
            }
        });

        previousButton = findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceStore.getInitialTourStatus()) {
                    showLoginFragment(true);
                } else {
                    dismissTour();
                }
            }
        });
    }

    /**
     * Creates a new full-screen dialog on every call and keeps it in tourDialog so that
     * dismissTour can close it.
     */
    private void showTourDialog() {
        tourDialog = new Dialog(this, R.style.AppTheme_NoActionBar);
        tourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tourDialog.setContentView(R.layout.dialog_initial_tour);

        final Window window = tourDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.getAttributes().windowAnimations = R.style.WindowAnimationFadeInOut;
        }


        if (!tourDialog.isShowing()) {
            tourDialog.show();
        }


        tourDialog.findViewById(R.id.crossButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTour();
            }
        });

        final TextView dialogNextButton = tourDialog.findViewById(R.id.nextButton);
        dialogNextButton.setText(R.string.next);
        dialogNextButton.setVisibility(View.VISIBLE);

        final TextView dialogPreviousButton = tourDialog.findViewById(R.id.previousButton);
        dialogPreviousButton.setText(R.string.previous);
        dialogPreviousButton.setVisibility(View.VISIBLE);

        final LinearLayout indicatorLayout = tourDialog.findViewById(R.id.indicatorLay);
        final ViewPager pager = tourDialog.findViewById(R.id.pager);
        final ArrayList<Tour> tours = buildTours();
        pager.setAdapter(new TourPagerAdapter(this, tours));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // On the last page next is relabelled finish, and its click below then dismisses
                // the tour.
                if (i == tours.size() - 1) {
                    dialogNextButton.setText(R.string.finish);
                } else {
                    dialogNextButton.setText(R.string.next);
                }

                // Only indicator i stays selected. The loop below adds one child per tour, so
                // index i always exists.
                for (int j = 0; j < indicatorLayout.getChildCount(); j++) {
                    indicatorLayout.getChildAt(j).setSelected(false);
                }
                indicatorLayout.getChildAt(i).setSelected(true);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        // One dot per page, 10 dp square with 5 dp margins: at density 2 that is 20 px with 10 px
        // margins. Dot 0 starts selected to match the pager's first page.
        indicatorLayout.removeAllViews();
        for (int i = 0; i < tours.size(); i++) {
            int widthHeight = (int) (10 * density);
            int margin = (int) (5 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthHeight, widthHeight);
            lp.setMargins(margin, margin, margin, margin);
            TextView tv = new TextView(this);
            tv.setLayoutParams(lp);
            tv.setBackgroundResource(R.drawable.pager_indicator_selector_initial_view);
            if (i == 0)
                tv.setSelected(true);
            else
                tv.setSelected(false);
            indicatorLayout.addView(tv);
        }


        dialogNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() == tours.size() - 1) {
                    dismissTour();
                } else if (pager.getCurrentItem() < tours.size() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        dialogPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous on the first page wraps to the last page instead of stopping.
                if (pager.getCurrentItem() == 0) {
                    pager.setCurrentItem(tours.size() - 1);
                } else if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });

        // Any dismissal, not just the buttons, saves the tour as seen.
        tourDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissTour();
            }
        });
    }

    /**
     * List order sets the order of pages and indicators, and its size decides which page is last.
     */
    private ArrayList<Tour> buildTours() {
        ArrayList<Tour> tours = new ArrayList<>();

        Tour tour = new Tour();
        tour.tourTitle = getString(R.string.tour_1_title);
        tour.tourIcon = R.drawable.tour_1_bg;
        tour.tourDescription = getString(R.string.tour_1_message);
        tours.add(tour);

        tour = new Tour();
        tour.tourTitle = getString(R.string.tour_2_title);
        tour.tourIcon = R.drawable.tour_2_bg;
        tour.tourDescription = getString(R.string.tour_2_message);
        tours.add(tour);

        tour = new Tour();
        tour.tourTitle = getString(R.string.tour_3_title);
        tour.tourIcon = R.drawable.tour_3_bg;
        tour.tourDescription = getString(R.string.tour_3_message);
        tours.add(tour);

        tour = new Tour();
        tour.tourTitle = getString(R.string.tour_4_title);
        tour.tourIcon = R.drawable.tour_4_bg;
        tour.tourDescription = getString(R.string.tour_4_message);
        tours.add(tour);

        return tours;
    }


    private void dismissTour() {
        // Without the isShowing check, the dismiss listener, which calls back into this method,
        // would dismiss again. The flag write and the button update still run a second time on
        // that path.
        if (tourDialog != null && tourDialog.isShowing()) {
            tourDialog.dismiss();
        }
        PreferenceStore.setInitialTourStatus(true);
        updateBottomButtons();
    }


    private void fetchStartupConfig() {
        // Offline, no callback comes, so the animation end in startSplashAnimation is the only
        // trigger of decideNextScreen.
        if (!ConnectivityHelper.getInstance().isConnected()) {
            return;
        }
        DatabaseRepository repository = new DatabaseRepository();
        repository.checkForUpdate(new DatabaseRepository.UpdateCallback() {
            @Override
            public void onSuccess() {
                // Either outcome decides the screen unless an update dialog is already up (state
                // 1). In that case success leaves 1, while failure sets 0, so a later animation
                // end would decide again.
                if (startupState != 1) {
                    decideNextScreen();
                } else {
                    startupState = 1;
                }
            }

            @Override
            public void onFailure(com.google.firebase.database.DatabaseError error) {
                if (startupState != 1) {
                    decideNextScreen();
                } else {
                    startupState = 0;
                }
            }
        });
    }

    private void decideNextScreen() {
        // Index 1 is compared first: below it, the forced dialog shows. Below only index 0, the
        // optional dialog shows, and its button continues to navigateOnStart. With version 10,
        // codes {12, 8} give the optional dialog and {12, 11} the forced one. The array needs at
        // least two entries.
        long[] versionCodes = PreferenceStore.getAppVersions();
        long myVc = MyApp.getVersionCode();
        if (myVc < versionCodes[1]) {
            startupState = 1;
            showForcedUpdateDialog();
        } else if (myVc < versionCodes[0]) {
            startupState = 1;
            showOptionalUpdateDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    navigateOnStart();
                }
            });
        } else {
            navigateOnStart();
        }
    }

    private void navigateOnStart() {
        if (startupChecked) {
            return;
        }
        startupChecked = true;
        // When checkPlayServices fails, the splash icon stays visible, and the update check of the
        // next resume, after the user has resolved the error, navigates again through here.
        if (checkPlayServices()) {
            // An anonymous user gets the login form. A full account with no stored profile gets
            // the interrupt dialog. With no user at all, the splash buttons appear.
            if (currentUser != null) {
                if (currentUser.isAnonymous()) {
                    showLoginFragment(false);
                } else {
                    if (PreferenceStore.getUser() == null) {
                        showInterruptFragment();
                    } else if (PreferenceStore.isPasscodeMode()) {
                        // The unlock opens Home once the passcode is right.
                        lockApp();
                    } else {
                        openHome();

                    }
                }
            } else {
                updateBottomButtons();
            }
        } else {
            startupChecked = false;
            splashIconLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showLoginFragment(boolean isRegistration) {
        // Any earlier login dialog is removed in the same transaction, and the back-stack entry
        // lets onBackPressed pop the new one.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("LoginFragment");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("LoginFragment");

        DialogFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        // The mode travels to LoginFragment in the argument "keyIsRegistration".
        args.putBoolean("keyIsRegistration", isRegistration);

        if (!fragment.isStateSaved()) {
            fragment.setArguments(args);
        }

        fragment.show(ft, "LoginFragment");
    }

    public boolean checkPlayServices() {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int resultCode = googleApi.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. When isUserResolvableError() accepts the code, a dialog with request
        // code 2404 is shown first, unless the one shown by an earlier check is still up.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApi.isUserResolvableError(resultCode) && (playServicesDialog == null || !playServicesDialog.isShowing())) {
                playServicesDialog = googleApi.getErrorDialog(this, resultCode, 2404);
                playServicesDialog.show();
            }
            // Runs on every failure, resolvable or not, in addition to any dialog shown above.
            googleApi.makeGooglePlayServicesAvailable(this);
            return false;
        }
        return true;
    }

    /**
     * homeStarted makes onStop finish this activity once Home covers it.
     */
    public void openHome() {
        Intent homeIntent = new Intent(InitialActivity.this, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        homeStarted = true;
    }

    /**
     * Same remove-then-add pattern as showLoginFragment, with an empty argument bundle and its own
     * tag.
     */
    public void showInterruptFragment() {
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("InterruptFragment");

        if (prev != null) {
            fts.remove(prev);
        }
        fts.addToBackStack("InterruptFragment");

        DialogFragment fragment = new InterruptDialog();
        Bundle bundle = new Bundle();

        if (!fragment.isStateSaved()) {
            fragment.setArguments(bundle);
        }

        fragment.show(fts, "InterruptFragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the fragment tagged "LoginFragment" when it is found and isVisible() is
        // true.
        Fragment f = getSupportFragmentManager().findFragmentByTag("LoginFragment");
        if (f != null && f.isVisible()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Checks run in order. A visible passcode dialog pops the back stack and also runs the
        // default back action. A visible login dialog only pops. A visible LoginInitialFragment
        // finishes the activity. Anything else gets the default.
        FragmentManager fm = getSupportFragmentManager();
        PasscodeDialog passcodeDialogFragment = (PasscodeDialog) fm.findFragmentByTag("PasscodeFragment");
        if (passcodeDialogFragment != null && passcodeDialogFragment.isVisible()) {
            fm.popBackStack();
            super.onBackPressed();
        } else {
            LoginFragment loginFragment = (LoginFragment) fm.findFragmentByTag("LoginFragment");
            if (loginFragment != null && loginFragment.isVisible()) {
                fm.popBackStack();
            } else {
                LoginInitialFragment loginInitialFragment = (LoginInitialFragment) fm.findFragmentByTag("LoginInitialFragment");
                if (loginInitialFragment != null && loginInitialFragment.isVisible()) {
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Set before any tour dialog can size its dots.
        density = displayMetrics.density;

        currentUser = FirebaseAuth.getInstance().getCurrentUser();

        subscribeAllUsers();
        // The animation starts before bindViews, but its end, which can reach updateBottomButtons,
        // comes about a second later, after bindViews has set the view fields.
        startSplashAnimation();
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the decision: the state is cleared and the update check starts.
        // Play services are also checked here, so their dialog can appear before any navigation.
        startupState = -1;
        fetchStartupConfig();
        checkPlayServices();
        // Cleared so that a Home start from an earlier visit does not finish this activity on a
        // later stop.
        homeStarted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a Home start from openHome finishes this screen; a stop for any other reason keeps
        // it.
        if (homeStarted) {
            supportFinishAfterTransition();
        }
    }
}
