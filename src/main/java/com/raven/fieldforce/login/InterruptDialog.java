/*
 * Runs a blocking full-screen step that makes sure a signed-in, non-anonymous Firebase user
 * exists, fills a blank Firebase display name from the locally stored user name, then writes user
 * info through FirestoreRepository and opens home. Control starts in onActivityCreated, which
 * fires the hidden retry button's click handler. That handler checks connectivity and calls
 * ensureAuthenticated, which either dismisses, updates the profile first, or goes straight to
 * startSync. Any connectivity, profile or sync failure keeps the dialog open with a message and a
 * visible retry button that reruns the same chain. Back presses are ignored, so the dialog closes
 * only through dismissFragment.
 */
package com.raven.fieldforce.login;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseFragment;
import com.raven.fieldforce.data.FirestoreRepository;
import com.raven.fieldforce.utils.ConnectivityHelper;
import com.raven.fieldforce.utils.PreferenceStore;

public class InterruptDialog extends BaseFragment {
    private View rootView;
    private ProgressBar progressBar;
    private TextView statusMessage;
    private TextView retryButton;

    /**
     * Binds the progress, status and retry views after inflation. The retry button starts hidden
     * and is shown only after an offline check or a failure; its click handler is the only entry
     * point into the authentication and sync chain.
     */
    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        statusMessage = (TextView) rootView.findViewById(R.id.statusMessage);
        statusMessage.setText(R.string.loading_please_wait);
        retryButton = (TextView) rootView.findViewById(R.id.retry);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the spinner stops and the retry button appears so the user can try
                // again once connected; nothing is sent.
                if (!ConnectivityHelper.getInstance().isNetworkAvailable()) {
                    retryButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    statusMessage.setText(R.string.check_internet);
                } else {
                    ensureAuthenticated();
                }
            }
        });
    }

    /**
     * A null or anonymous user ends the flow with an error toast. A display name that is null,
     * empty or only spaces is filled from the stored user name before syncing; if that name is
     * blank too, the dialog closes without a message.
     */
    private void ensureAuthenticated() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null || firebaseUser.isAnonymous()) {
            showToast(R.string.unknown_error_please_login);
            dismissFragment();
            return;
        }

        String displayName = firebaseUser.getDisplayName();
        if (displayName == null || displayName.trim().isEmpty()) {
            String userName = PreferenceStore.getUserName();
            if (userName == null || userName.trim().isEmpty()) {
                dismissFragment();
                return;
            }

            // Shows progress again, because an earlier failure may have hidden the spinner.
            progressBar.setVisibility(View.VISIBLE);
            statusMessage.setText(R.string.loading_please_wait);
            UserProfileChangeRequest profileChangeRequest = new UserProfileChangeRequest.Builder()
                    .setDisplayName(userName)
                    .build();
            firebaseUser.updateProfile(profileChangeRequest)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            // The new-user flag is read when the profile update succeeds, not
                            // before the request is sent.
                            startSync(PreferenceStore.isNewUser());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            retryButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            statusMessage.setText(e.getMessage());
                        }
                    });
        } else {
            startSync(PreferenceStore.isNewUser());
        }
    }

    private void startSync(boolean newUser) {
        // On success, home opens before this dialog is dismissed. On error, the dialog stays open
        // and shows the error text with the retry button.
        new FirestoreRepository().writeUserInfo(newUser, new FirestoreRepository.CompletionCallback() {
            @Override
            public void onSuccess() {
                goHome();
                dismissFragment();
            }

            @Override
            public void onError(String error) {
                retryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                statusMessage.setText(error);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_interrupt, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.getAttributes().windowAnimations = R.style.WindowAnimationFadeInOut;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty onBackPressed swallows the back key, so the user cannot leave before the sync
        // succeeds.
        return new Dialog(getActivity(), getDialogTheme()) {
            @Override
            public void onBackPressed() {
            }

        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // performClick runs the retry listener even while the button is GONE, so the first attempt
        // starts automatically once the activity exists.
        retryButton.performClick();
    }
}
