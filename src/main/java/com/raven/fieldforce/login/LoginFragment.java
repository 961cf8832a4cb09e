/*
 * Runs sign-in and sign-up in a full-screen dialog fragment, by email and password, phone SMS
 * code, Google or Facebook. Each route turns its input into a Firebase credential or an
 * account-creation call, and that task reports back to onComplete. onComplete records whether the
 * account is new and passes control to completeSignIn. completeSignIn sets or asks for a display
 * name, checks the Firestore user record and writes it, and goHome runs once that write succeeds.
 * The isRegistration flag must come from the arguments in onCreate before bindViews runs in
 * onCreateView, and the auth listener and Google client are attached in onResume and released in
 * onPause.
 */
package com.raven.fieldforce.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.FirebaseAuthException;
import com.hbb20.CountryCodePicker;
import com.raven.fieldforce.InitialActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.models.User;
import com.raven.fieldforce.utils.ConnectivityHelper;
import com.raven.fieldforce.utils.FirebaseErrorMapper;
import com.raven.fieldforce.utils.GoogleApiHelper;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is the Google client's connection-failure listener and the completion listener for
 * the sign-in and account-creation tasks it starts, so those routes meet in onComplete(Task).
 */
public class LoginFragment extends BaseFragment implements GoogleApiClient.OnConnectionFailedListener,
        OnCompleteListener<AuthResult> {

    /**
     * Updated by the auth state listener and by onComplete. completeSignIn, showDisplayNameDialog
     * and onPause read it, and onComplete returns early when it is null, before completeSignIn is
     * reached.
     */
    public FirebaseUser currentUser;
    public FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Built in initGoogleSignIn only when an activity is attached at onCreate time, so it can be
     * null. It is connected in onResume and disconnected in onPause.
     */
    public GoogleApiClient googleApiClient;
    private View rootView;
    private InitialActivity activity;
    private TextView loginMessage;
    private ImageButton backButton;
    private CountryCodePicker countryCodePicker;
    private EditText userNameField, phoneField, emailField, passwordField, confirmPasswordField;
    private Button loginButton;
    private RelativeLayout facebookLayout, googleLayout;
    private LoginButton facebookButton;
    private CallbackManager callbackManager;

    /**
     * hintShown becomes true only when the phone hint picker returns without a chosen number.
     * isRegistration stays false unless the arguments set it, and it selects both the layout in
     * bindViews and the validator that the login button runs.
     */
    private boolean hintShown = false, isRegistration;

    /**
     * onCodeSent sets verificationId, and the SMS dialog pairs it with the typed code to build the
     * phone credential. resendToken is passed back into verifyPhoneNumber so that a later request
     * for a number can force a fresh SMS.
     */
    private String verificationId;
    private PhoneAuthProvider.ForceResendingToken resendToken = null;
    /**
     * A new Dialog is built each time one of these is shown. completeSignIn,
     * onVerificationCompleted and onPause check isShowing() on them before they act.
     */
    private Dialog smsCodeDialog, displayNameDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Any Facebook session is cleared on each resume, so the Facebook button begins a new
        // login rather than reusing a cached one.
        LoginManager.getInstance().logOut();
        // The client may be null when no activity existed in onCreate. It is reconnected only when
        // it exists and is currently disconnected.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the auto-manage registration made in initGoogleSignIn and disconnects. The auth
        // listener is removed at the same point it was added in onResume.
        googleApiClient.stopAutoManage(activity);
        googleApiClient.disconnect();
        auth.removeAuthStateListener(authListener);

        // The same auth.signOut() call runs from the display-name dialog's Cancel button. It runs here
        // when that dialog is still open, or when currentUser has isAnonymous() true or an empty getDisplayName().
        // completeSignIn reads getDisplayName() as the display name, so a session without one is not left in
        // place.
        if ((displayNameDialog != null && displayNameDialog.isShowing()) ||
                (currentUser != null && (currentUser.isAnonymous() ||
                        currentUser.getDisplayName() == null || currentUser.getDisplayName().isEmpty()))) {
            auth.signOut();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Makes the dialog non-cancelable, so back presses reach the Dialog override in
        // onCreateDialog instead of closing the fragment.
        setCancelable(false);
        // The host must be an InitialActivity. A different host fails this cast with a
        // ClassCastException.
        activity = (InitialActivity) getActivity();
        // bindViews reads isRegistration, which onCreate has already set because onCreate runs
        // before onCreateView.
        bindViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // One button serves both modes. The flag chosen in onCreate decides whether the
                // registration rules or the login rules run.
                if (isRegistration) {
                    validateRegistration();
                } else {
                    validateLogin();
                }
            }
        });
        // The visible layout passes its click to the Facebook LoginButton. That button's callback
        // in bindViews turns a successful login into a Firebase credential.
        facebookLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ConnectivityHelper.getInstance().isConnected()) {
                    showAlert(R.string.check_internet);
                    return;
                }
                facebookButton.performClick();
            }
        });
        // After the connectivity check, restartGoogleSignIn signs out of Google first and only
        // then starts the sign-in intent.
        googleLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!ConnectivityHelper.getInstance().isConnected()) {
                    showAlert(R.string.check_internet);
                    return;
                }
                restartGoogleSignIn();
            }
        });
        // Opens the phone number hint picker each time the activity is created. Its result comes
        // back to onActivityResult with request code 9002.
        requestPhoneHint();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stretches the fragment's dialog window to full screen, keeps the soft keyboard hidden on
        // open and applies the fade animation.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.getAttributes().windowAnimations = R.style.WindowAnimationFadeInOut;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments the fragment stays in login mode.
            isRegistration = bundle.getBoolean("keyIsRegistration");
        }
        // The Google client and the auth listener are built here, before onResume connects one and
        // registers the other.
        initGoogleSignIn();
        initFirebaseAuth();

        // bindViews later replaces this CallbackManager with a new instance. onActivityResult
        // forwards Facebook results to whichever instance the field holds at that time.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                showAppNameToast();
            }

            @Override
            public void onCancel() {
                showAppNameToast();
            }

            @Override
            public void onError(FacebookException error) {
                showAppNameToast();
            }
        });
        // The style is set in onCreate, before the DialogFragment builds its dialog in
        // onCreateDialog, so getTheme() returns this theme there.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_NoActionBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back on the fragment's dialog is forwarded to the host activity, the same as the top
        // back button. It does nothing when getActivity() is null.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches startGoogleSignInIntent.
        if (requestCode == 1001) {
            // When the user backs out of the Google account picker, only a toast is shown and
            // nothing is signed in.
            if (resultCode == Activity.RESULT_CANCELED) {
                showToast(R.string.user_canceled);
                return;
            }
            // The account carries an ID token because initGoogleSignIn requested one with the web
            // client ID. A null result, a failed result and a null account all end in the same
            // error toast.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct == null) {
                    showToast(R.string.google_login_failed_unknown_error);
                    return;
                }
                // Google credentials are built from the ID token alone, with a null access token.
                signInWithCredential(GoogleAuthProvider.getCredential(acct.getIdToken(), null));
            } else {
                showToast(R.string.google_login_failed_unknown_error);
            }
        } else if (requestCode == 9002) {
            // Phone Auto-Fill
            if (data != null) {
                // The picker returns the selected number as the credential id. setFullNumber fills
                // in the country code picker and the phone field linked to it in bindViews.
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                if (credential != null) {
                    String phoneNumber = credential.getId();
                    countryCodePicker.setFullNumber(phoneNumber);
                    return;
                }
            }
            // Reached only when the picker returns no data or no credential, for example after the
            // user taps its cancel button.
            hintShown = true;
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            // Facebook request codes are handed to the CallbackManager, which then runs the
            // LoginButton callback registered in bindViews.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectResult) {
        // A Google Play services connection failure only shows a toast. googleApiClient stays in
        // its current state.
        showToast(getString(R.string.common_google_play_services_unknown_issue, getString(R.string.app_name)));
    }

    @Override
    public void onComplete(Task<AuthResult> task) {
        // isNewUser stays false when getResult() returns null. Example: a first Google sign-in
        // gives true, which is stored in PreferenceStore and then passed to completeSignIn(true).
        boolean isNewUser = false;
        if (task.isSuccessful()) {
            currentUser = auth.getCurrentUser();

            if (currentUser == null) {
                hideProgress();
                showToast(R.string.unknown_error);
                return;
            }

            AuthResult authResults = task.getResult();
            if (authResults != null) {
                isNewUser = authResults.getAdditionalUserInfo().isNewUser();
                PreferenceStore.setNewUser(isNewUser);
                showAppNameToast();
            }

            completeSignIn(isNewUser);
        } else {
            // On failure the exception's raw message is shown, and the progress opened by
            // signInWithCredential or validateRegistration is closed here.
            Exception exception = task.getException();
            if (exception != null) {
                showAlert(getString(R.string.error_alert), exception.getMessage());
            } else {
                showAlert(R.string.error_alert, R.string.unknown_error);
            }
            hideProgress();
        }
    }

    /**
     * Any earlier InterruptDialog child is removed by tag so only one is shown. Adding the
     * transaction to the back stack lets back pop the dialog, and the dialog gets an empty
     * argument bundle.
     */
    public void showInterruptFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("InterruptFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("InterruptFragment");
        DialogFragment dialogFragment = new InterruptDialog();
        Bundle bundle = new Bundle();
        if (!dialogFragment.isStateSaved()) {
            dialogFragment.setArguments(bundle);
        }
        dialogFragment.show(ft, "InterruptFragment");
    }

    /**
     * In registration mode the name typed in the form becomes the profile display name, and the
     * user record is written as new. In login mode a missing display name opens the name dialog;
     * otherwise checkUserProfile decides between a new record and an existing one.
     */
    public void completeSignIn(final boolean isNewUser) {
        // The phone route reaches this point with the SMS dialog still open, so it is closed
        // before the profile steps begin.
        if (smsCodeDialog != null && smsCodeDialog.isShowing()) {
            smsCodeDialog.dismiss();
        }

        if (isRegistration) {
            UserProfileChangeRequest profileChangeRequest = new UserProfileChangeRequest.Builder()
                    .setDisplayName(userNameField.getText().toString().trim())
                    .build();
            currentUser.updateProfile(profileChangeRequest).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void ignored) {
                    // Registration writes the user record as new even when Firebase reports an
                    // existing account.
                    writeUserInfo(true);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // When the profile update fails, the typed name and the new-user flag are
                    // still saved locally, and InterruptDialog is shown instead of going home.
                    hideProgress();
                    showToast(R.string.unknown_error);
                    if (isNewUser) {
                        PreferenceStore.setNewUser(true);
                    }
                    PreferenceStore.setUserName(userNameField.getText().toString().trim());
                    showInterruptFragment();
                }
            });
        } else {
            // The provider may supply a display name, as Google or Facebook accounts usually do.
            // Email and phone logins can arrive with none, which leads to the name dialog.
            String displayName = currentUser.getDisplayName();
            if (displayName == null || displayName.isEmpty()) {
                showDisplayNameDialog(isNewUser);
            } else {
                checkUserProfile(isNewUser);
            }
        }
    }

    private void signInWithCredential(AuthCredential credential) {
        // Shows progress, which each completion branch in onComplete(Task) or its follow-up steps must
        // hide. Results are delivered through this fragment tied to the activity.
        showLoadingProgress();
        auth.signInWithCredential(credential).addOnCompleteListener(activity, this);
    }

    /**
     * The dialog is shown before its views are looked up, because findViewById on a Dialog needs
     * the content view created by show(). millis is the wait before resend turns on, and
     * sendVerificationCode passes its own timeout here.
     */
    private void showSmsCodeDialog(final String phoneNumber, long millis) {
        smsCodeDialog = new Dialog(activity);
        smsCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        smsCodeDialog.setContentView(R.layout.dialog_sms_code);
        Window window = smsCodeDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        smsCodeDialog.setCanceledOnTouchOutside(false);
        smsCodeDialog.setCancelable(false);
        smsCodeDialog.show();

        TextView title = smsCodeDialog.findViewById(R.id.title);
        title.setText(R.string.sms_code);

        final EditText smsCode = smsCodeDialog.findViewById(R.id.smsCode);

        final TextView description = smsCodeDialog.findViewById(R.id.description);
        description.setText(getString(R.string.phone_verification_message, phoneNumber));

        final TextView resendTxt = smsCodeDialog.findViewById(R.id.resendTxt);
        // Resend stays disabled until the countdown below finishes.
        resendTxt.setEnabled(false);
        resendTxt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dismissing the dialog stops the timer through the dismiss listener.
                // sendVerificationCode then sends again with the stored resendToken and opens a
                // new dialog once the code is sent.
                smsCodeDialog.dismiss();
                sendVerificationCode(phoneNumber);
            }
        });
        resendTxt.setEnabled(false);

        // Example: with 120000 ms the text counts down from about 120 sec in one-second steps, and
        // after two minutes onFinish switches to the resend text and enables it.
        CountDownTimer timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks that arrive after the dialog closes change nothing, because each update
                // first checks that the current smsCodeDialog is still showing.
                if (smsCodeDialog != null && smsCodeDialog.isShowing()) {
                    String text = getString(R.string.do_not_get_sms_code) + ", please wait " +
                            millisUntilFinished / 1000 + " sec.";
                    resendTxt.setText(text);
                }
            }

            @Override
            public void onFinish() {
                if (smsCodeDialog != null && smsCodeDialog.isShowing()) {
                    resendTxt.setText(R.string.do_not_get_sms_code_resend);
                    resendTxt.setEnabled(true);
                }
            }
        }.start();

        Button positiveButton = smsCodeDialog.findViewById(R.id.positiveButton);
        positiveButton.setText(R.string.ok);
        Button negativeButton = smsCodeDialog.findViewById(R.id.negativeButton);
        negativeButton.setText(R.string.cancel);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = smsCode.getText().toString();
                // Only the length is checked, so exactly six characters are needed; any other
                // length sets an error and sends nothing.
                if (code.length() != 6) {
                    smsCode.setError(getString(R.string.sms_code_error));
                    return;
                }

                // Uses the verificationId from the latest onCodeSent. A code from an earlier SMS
                // does not match it after a resend.
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
                signInWithCredential(credential);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                smsCodeDialog.dismiss();
            }
        });

        // Each way of closing the dialog stops the countdown: Cancel, resend, automatic
        // verification, and completeSignIn.
        smsCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                timer.cancel();
            }
        });
    }

    private void initGoogleSignIn() {
        // requestIdToken with the web client ID makes the Google account carry the ID token that
        // onActivityResult passes to GoogleAuthProvider, and requestEmail adds the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        if (getActivity() != null) {
            // googleApiClient stays null when getActivity() is null at this point.
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        }
    }

    private void initFirebaseAuth() {
        auth = FirebaseAuth.getInstance();
        // Picks up any session that already exists, so the onPause check can sign out a user who
        // has no display name even before the listener fires.
        currentUser = auth.getCurrentUser();

        // Registered from onResume to onPause.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                // Keeps currentUser in step with sign-in and sign-out while the fragment is
                // resumed, which is the state onPause tests.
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

    private void bindViews() {
        loginMessage = rootView.findViewById(R.id.loginMessage);
        backButton = rootView.findViewById(R.id.topBackButton);
        userNameField = rootView.findViewById(R.id.userName);
        countryCodePicker = rootView.findViewById(R.id.countryCodePicker);
        phoneField = rootView.findViewById(R.id.phoneNumber);
        // On the phone field, both Done and Next submit the form, so a phone login can be sent
        // straight from the keyboard.
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });
        emailField = rootView.findViewById(R.id.emailAddress);
        passwordField = rootView.findViewById(R.id.password);
        confirmPasswordField = rootView.findViewById(R.id.confirmPassword);

        loginButton = rootView.findViewById(R.id.login);
        // REGISTRATION
        if (isRegistration) {
            userNameField.setVisibility(View.VISIBLE);
            userNameField.requestFocus();

            passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            confirmPasswordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

            loginButton.setText(R.string.registration);
            loginMessage.setText(R.string.welcome_message_registration);
        } else { // LOGIN
            // In login mode the password field's Done submits the form directly.
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        loginButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
            loginMessage.setText(R.string.welcome_message_login);
        }

        // This listener is attached in both modes, and it submits the form when the user presses
        // Done in the confirm field.
        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Replaces the CallbackManager created in onCreate. The LoginButton registers its callback
        // on this new instance.
        callbackManager = CallbackManager.Factory.create();
        facebookLayout = rootView.findViewById(R.id.facebookLogin);
        googleLayout = rootView.findViewById(R.id.googleLogin);
        facebookButton = rootView.findViewById(R.id.loginButton);
        // Asks Facebook for the email permission in addition to the basic profile.
        facebookButton.setReadPermissions(Collections.singletonList("email"));
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token is exchanged for a Firebase credential, and the result
                // then follows the common onComplete path.
                AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                signInWithCredential(credential);
            }

            @Override
            public void onCancel() {
                showAppNameToast();
            }

            @Override
            public void onError(FacebookException exception) {
                showAppNameToast();
            }
        });

        // Links the picker to the phone field, so getFullNumberWithPlus joins the selected country
        // code with the typed digits.
        countryCodePicker.registerCarrierNumberEditText(phoneField);
    }

    private void requestPhoneHint() {
        // Construct a request for phone numbers and show the picker
        try {
            PendingIntent intent = buildHintIntent();

            // Started from the fragment so that the result comes back to this fragment's
            // onActivityResult. A SendIntentException is only logged, and the form stays usable.
            startIntentSenderForResult(intent.getIntentSender(),
                    9002, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            logDebug("Unable to start hint intent: " + e);
        }
    }

    private PendingIntent buildHintIntent() {
        // A separate Credentials API client is auto-managed under GoogleApiHelper.getClientId(),
        // apart from the sign-in client. The picker offers phone numbers only, with emails turned
        // off, and shows a cancel button.
        GoogleApiClient mCredentialsApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Auth.CREDENTIALS_API)
                .enableAutoManage(activity, GoogleApiHelper.getClientId(), new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        logDebug("Client connection failed: " + connectionResult.getErrorMessage());
                    }
                }).build();
        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder().setShowCancelButton(true).build())
                .setPhoneNumberIdentifierSupported(true).setEmailAddressIdentifierSupported(false).build();
        return Auth.CredentialsApi.getHintPickerIntent(mCredentialsApiClient, hintRequest);
    }

    private void validateRegistration() {
        // focusView keeps the first field that failed, and each check below sets it only when it
        // is still null. Example: an empty name with a valid email and password marks only the
        // name, focuses it and sends no request.
        View focusView = null;

        // DISPLAY NAME IS REQUIRED
        String displayName = userNameField.getText().toString().trim();
        boolean isEmpty = TextUtils.isEmpty(displayName);
        if (isEmpty) {
            focusView = userNameField;
            userNameField.setError(getString(R.string.this_field_is_required));
        } else {
            userNameField.setError(null);
        }

        // P H O N E    O R   E M A I L  S E C T I O N -----> Begin
        String userPhone = phoneField.getText().toString().trim();
        String userEmail = emailField.getText().toString().trim();
        // Exactly one of phone or email must be filled in. Both empty and both filled each show an
        // alert and return before any field errors are set.
        if (TextUtils.isEmpty(userPhone) && TextUtils.isEmpty(userEmail)) {
            showAlert(R.string.please_insert_valid_email_address_or_phone_number);
            return;
        }

        if (!TextUtils.isEmpty(userPhone) && !TextUtils.isEmpty(userEmail)) {
            showAlert(R.string.please_insert_valid_email_address_or_phone_number_only);
            return;
        }

        // EMAIL IS REQUIRED
        if (TextUtils.isEmpty(userPhone)) {
            // Check for a valid email address.
            if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                emailField.setError(getString(R.string.please_insert_valid_email_address));
                if (focusView == null) {
                    focusView = emailField;
                }
            } else {
                emailField.setError(null);
            }

            // PASSWORD IS REQUIRED
            String password = passwordField.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                if (focusView == null) {
                    focusView = passwordField;
                }
                passwordField.setError(getString(R.string.this_field_is_required));
            } else if (password.length() < 6) {
                if (focusView == null) {
                    focusView = passwordField;
                }
                passwordField.setError(getString(R.string.password_field_must_greater_or_equal_six_character));
            } else {
                passwordField.setError(null);
            }

            // Confirm Password
            String confirmPassword = confirmPasswordField.getText().toString().trim();
            if (TextUtils.isEmpty(confirmPassword)) {
                if (focusView == null) {
                    focusView = confirmPasswordField;
                }
                confirmPasswordField.setError(getString(R.string.this_field_is_required));
            } else {
                // The trimmed confirmation is compared with the trimmed password, so trailing
                // spaces in either field do not cause a mismatch.
                if (!confirmPassword.equals(password)) {
                    if (focusView == null) {
                        focusView = confirmPasswordField;
                    }
                    confirmPasswordField.setError(
                            getString(R.string.password_and_confirm_password_must_equal_each_other));
                } else {
                    confirmPasswordField.setError(null);
                }
            }

            // The network is checked only after every field passes, so field errors show even when
            // offline.
            if (focusView != null) {
                focusView.requestFocus();
                return;
            } else if (!ConnectivityHelper.getInstance().isConnected()) {
                showAlert(R.string.check_internet);
                return;
            }

            showLoadingProgress();
            // The new account's task reports to onComplete. Unlike signInWithCredential, this
            // listener is not tied to the activity.
            auth.createUserWithEmailAndPassword(userEmail, password).addOnCompleteListener(this);
        }
        // If the phone number is not empty.
        else if (TextUtils.isEmpty(userEmail)) {
            // Example: a picker set to +1 with 5551234567 typed gives "+15551234567", which is
            // checked against Patterns.PHONE.
            String phoneNumber = countryCodePicker.getFullNumberWithPlus();
            if (Patterns.PHONE.matcher(phoneNumber).matches()) {
                phoneField.setError(null);
                // A name error found earlier stops the phone route here, before the connectivity
                // check and before any SMS is sent.
                if (focusView != null) {
                    focusView.requestFocus();
                    return;
                }
                if (!ConnectivityHelper.getInstance().isConnected()) {
                    showAlert(R.string.check_internet);
                    return;
                }
                sendVerificationCode(phoneNumber);
            } else {
                phoneField.setError(getString(R.string.please_insert_valid_phone_number));
                if (focusView == null) {
                    focusView = phoneField;
                }
                if (focusView != null)
                    focusView.requestFocus();
                return;
            }
        }
    }

    private void validateLogin() {
        // Login repeats the one-of-phone-or-email rule but skips the name and confirm checks.
        String userPhone = phoneField.getText().toString().trim();
        String userEmail = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(userPhone) && TextUtils.isEmpty(userEmail)) {
            showAlert(R.string.please_insert_valid_email_address_or_phone_number);
            return;
        }

        if (!TextUtils.isEmpty(userPhone) && !TextUtils.isEmpty(userEmail)) {
            showAlert(R.string.please_insert_valid_email_address_or_phone_number_only);
            return;
        }

        // EMAIL IS REQUIRED
        if (TextUtils.isEmpty(userPhone)) {
            // Check for a valid email address.
            View focusView = null;
            if (!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                emailField.setError(getString(R.string.please_insert_valid_email_address));
                focusView = emailField;
            } else {
                emailField.setError(null);
            }

            // PASSWORD IS REQUIRED
            String password = passwordField.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                if (focusView == null) {
                    focusView = passwordField;
                }
                passwordField.setError(getString(R.string.this_field_is_required));
            } else if (password.length() < 6) {
                if (focusView == null) {
                    focusView = passwordField;
                }
                passwordField.setError(getString(R.string.password_field_must_greater_or_equal_six_character));
            } else {
                passwordField.setError(null);
            }

            if (focusView != null) {
                focusView.requestFocus();
                return;
            } else if (!ConnectivityHelper.getInstance().isConnected()) {
                showAlert(R.string.check_internet);
                return;
            }
            // Email login goes through a credential and signInWithCredential, unlike registration,
            // which calls auth.createUserWithEmailAndPassword with email and password directly.
            AuthCredential credential = EmailAuthProvider.getCredential(userEmail, password);
            signInWithCredential(credential);
        } else if (TextUtils.isEmpty(userEmail)) { // If phone number is not null.
            // The phone route validates the full number, then the network, and then starts SMS
            // verification. The same code flow serves both new and returning phone users.
            String phoneNumber = countryCodePicker.getFullNumberWithPlus();
            if (Patterns.PHONE.matcher(phoneNumber).matches()) {
                phoneField.setError(null);
            } else {
                phoneField.setError(getString(R.string.please_insert_valid_phone_number));
                phoneField.requestFocus();
                return;
            }

            if (!ConnectivityHelper.getInstance().isConnected()) {
                showAlert(R.string.check_internet);
                return;
            }
            sendVerificationCode(phoneNumber);
        }
    }

    /**
     * Init Google Login
     */
    private void startGoogleSignInIntent() {
        // Called from the ResultCallback in restartGoogleSignIn, so a connection loss after the
        // sign-out still ends in a toast rather than a failed intent.
        if (!ConnectivityHelper.getInstance().isConnected()) {
            showToast(R.string.check_internet);
            return;
        }
        // 1001 must match the request code checked in onActivityResult(int, int, Intent).
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(intent, 1001);
    }

    private void signOutGoogle() {
        // Does nothing when the client is disconnected, so it never starts a sign-out request on a
        // disconnected client.
        if (googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }

    /**
     * When googleApiClient.isConnected() is false, the Google button click has no effect. Otherwise the
     * sign-in intent starts only after the first Auth.GoogleSignInApi.signOut result arrives.
     */
    private void restartGoogleSignIn() {
        if (googleApiClient.isConnected()) {
            // The Google session is cleared before the intent starts. The callback calls
            // signOutGoogle once more and then opens the sign-in intent.
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    signOutGoogle();
                    startGoogleSignInIntent();
                }
            });
        }
    }

    private void sendVerificationCode(final String phoneNumber) {
        showLoadingProgress();
        // 120000 ms is a 120-second timeout, and the same value sets the SMS dialog countdown, so
        // resend turns on when this timeout ends. The callbacks are bound to the activity, and the
        // stored resendToken is passed on each call.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120000,
                TimeUnit.MILLISECONDS, activity, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // With automatic verification the credential arrives without the user
                        // typing a code, so any open SMS dialog is closed before signing in.
                        if (smsCodeDialog != null && smsCodeDialog.isShowing()) {
                            smsCodeDialog.dismiss();
                        }
                        signInWithCredential(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                        hideProgress();
                        String message;
                        // Firebase auth errors are turned into a message by FirebaseErrorMapper.
                        // Other Firebase errors show their localized message.
                        if (exception instanceof FirebaseAuthException) {
                            FirebaseErrorMapper mapper = FirebaseErrorMapper.
                                    from((FirebaseAuthException) exception);
                            message = mapper.getMessage();
                        } else {
                            message = exception.getLocalizedMessage();
                        }
                        showAlert(message);
                    }

                    @Override
                    public void onCodeSent(String verificationToken, PhoneAuthProvider.ForceResendingToken token) {
                        hideProgress();
                        // Stores the token and id used by the SMS dialog's credential and by the
                        // next resend, then opens the dialog with the full 120-second wait.
                        resendToken = token;
                        verificationId = verificationToken;
                        showSmsCodeDialog(phoneNumber, 120000);
                    }
                }, resendToken);
    }

    private void checkUserProfile(final boolean isNewUser) {
        // A new account skips the lookup. For an existing account a null user from Firestore means
        // there is no record yet, so writeUserInfo(true) creates one, and a found user gives
        // writeUserInfo(false).
        if (isNewUser) {
            writeUserInfo(true);
            return;
        }

        FirestoreRepository repository = new FirestoreRepository();
        repository.getUserInfo(new FirestoreRepository.UserInfoCallback() {
            @Override public void onSuccess(User user) {
                writeUserInfo(user == null);
            }

            // On a lookup error the progress is hidden and the repository's message is shown. The
            // user stays on this screen.
            @Override public void onError(String errorMessage) {
                hideProgress();
                showAlert(errorMessage);
            }
        });
    }

    private void writeUserInfo(boolean isNewUser) {
        // The only step that reaches goHome. Either outcome hides the progress, and an error keeps
        // the user on this screen with an alert.
        FirestoreRepository repository = new FirestoreRepository();
        repository.writeUserInfo(isNewUser, new FirestoreRepository.CompletionCallback() {
            @Override public void onSuccess() {
                hideProgress();
                goHome();
            }

            @Override public void onError(String errorMessage) {
                hideProgress();
                showAlert(errorMessage);
            }
        });
    }

    private void showDisplayNameDialog(final boolean isNewUser) {
        // Uses the same dialog layout pattern as the SMS dialog. It cannot be cancelled by touch
        // or back, so only its two buttons close it.
        displayNameDialog = new Dialog(activity);
        displayNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        displayNameDialog.setContentView(R.layout.dialog_update_display_name);
        Window window = displayNameDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        displayNameDialog.setCanceledOnTouchOutside(false);
        displayNameDialog.setCancelable(false);
        displayNameDialog.show();

        TextView title = displayNameDialog.findViewById(R.id.title);
        title.setText(R.string.please_update_or_insert_user_name);

        final EditText userName = displayNameDialog.findViewById(R.id.userName);

        Button updateButton = displayNameDialog.findViewById(R.id.positiveButton);
        updateButton.setText(R.string.ok);
        Button cancelButton = displayNameDialog.findViewById(R.id.negativeButton);
        cancelButton.setText(R.string.cancel);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String displayName = userName.getText().toString().trim();
                if (displayName.length() <= 0) {
                    userName.setError(getString(R.string.please_update_or_insert_user_name));
                    return;
                }

                // The typed name and the new-user flag are saved locally before the connectivity
                // check. When offline, the dialog stays open with a toast.
                PreferenceStore.setUserName(displayName);
                PreferenceStore.setNewUser(isNewUser);
                if (!ConnectivityHelper.getInstance().isConnected()) {
                    showToast(R.string.check_internet);
                    return;
                }

                // The dialog closes before progress shows, so onPause no longer finds it open
                // while the profile update runs.
                displayNameDialog.dismiss();
                showLoadingProgress();

                UserProfileChangeRequest profileChangeRequest = new UserProfileChangeRequest.Builder()
                        .setDisplayName(displayName).build();
                currentUser.updateProfile(profileChangeRequest)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void ignored) {
                                // After the name is set, the flow continues as in completeSignIn's
                                // login branch, through the Firestore check and the write.
                                checkUserProfile(isNewUser);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideProgress();
                        showToast(R.string.unknown_error);
                        // A failed update reopens a fresh name dialog for the same user, keeping
                        // the isNewUser value.
                        showDisplayNameDialog(isNewUser);
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Hides any progress still shown, then closes the dialog before the sign-out.
                hideProgress();
                displayNameDialog.dismiss();
                // Cancelling leaves the user without a display name, and the same auth.signOut() call as
                // in onPause() runs.
                auth.signOut();
            }
        });
    }
}
