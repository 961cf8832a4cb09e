/*
 * Shows the current user's name, email, phone and picture from HomeActivity.currentUser and lets
 * the user edit the name or email and share their user id. onCreateView binds the views and click
 * handlers, and onActivityCreated then fills them through populateProfile. An edit goes from
 * showEditDialog's OK button through per-field validation to updateEmail or updateName, which
 * update the auth user and, on success, refresh the navigation header and the matching text view.
 * One Dialog instance is created lazily and reused; each call refills its views and replaces its
 * button listeners.
 */
package com.raven.fieldforce.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.raven.fieldforce.HomeActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.transformations.CircleTransformation;
import com.squareup.picasso.Picasso;

public class ProfileFragment extends BaseDialogFragment {

    // Kinds of field edited through the single edit dialog
    private static final int EDIT_EMAIL = 9004;
    private static final int EDIT_NAME = 9005;
    private static final int EDIT_PHONE = 9006;

    /**
     * Set in onCreateView and read by every handler; currentUser on it is the source of all
     * profile data shown here.
     */
    private HomeActivity activity;

    private View rootView;

    private ImageView profileImage;
    private Button changePasswordButton;
    private TextView nameText, emailText, phoneText;
    private ProgressBar progressBar;
    private BroadcastReceiver updateReceiver;

    /**
     * Created on the first showEditDialog call and kept for later edits, so its window setup runs
     * only once.
     */
    private Dialog dialog;

    private void showEditDialog(String title, String msg, String content, final int editKind) {

        // Only the first call inflates and styles the dialog; later calls reuse the same views and
        // just refill them below.
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_single_edit_view);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();

        TextView titleTV = (TextView) dialog.findViewById(R.id.title);
        titleTV.setText(title);

        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        messageText.setText(msg);


        TextInputLayout textInputLayout = (TextInputLayout) dialog.findViewById(R.id.inputTIL);
        final EditText input = (EditText) dialog.findViewById(R.id.input);
        // The input type chooses the keyboard for the field being edited; a kind that matches none
        // of the three keeps the previous type.
        if (editKind == EDIT_EMAIL) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (editKind == EDIT_PHONE) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (editKind == EDIT_NAME) {

            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        }
        // msg serves as the heading text, the EditText hint and the floating TextInputLayout hint.
        input.setHint(msg);
        textInputLayout.setHint(msg);
        // A null or empty content skips the prefill; otherwise the cursor is placed at the end of
        // the current value.
        if (content != null && !content.isEmpty()) {
            input.setText(content);
            input.setSelection(content.length());
        }

        Button positiveBtn = (Button) dialog.findViewById(R.id.positiveButton);
        // Both buttons are re-enabled on every call because the same dialog is shown again.
        positiveBtn.setEnabled(true);

        Button negativeBtn = (Button) dialog.findViewById(R.id.negativeButton);
        negativeBtn.setEnabled(true);

        // Replaced on every call so the listener sees this call's editKind and input.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a zero-length entry counts as empty here; whitespace such as "  " passes on
                // to the field checks.
                if (!input.getText().toString().isEmpty()) {
                    // Validate the input for the field being edited
                    if (editKind == EDIT_EMAIL) {
                        if (Patterns.EMAIL_ADDRESS.matcher(input.getText().toString()).matches()) {
                            updateEmail(input.getText().toString());
                        } else {
                            input.setError(getString(R.string.please_insert_valid_email_address));
                            return;
                        }
                    } else if (editKind == EDIT_NAME) {
                        if (input.getText().toString().length() > 3) {
                            updateName(input.getText().toString());
                        } else {
                            input.setError(getString(R.string.please_insert_minimum_three_character_name));
                            return;
                        }
                    } else if (editKind == EDIT_PHONE && !Patterns.PHONE.matcher(input.getText().toString()).matches()) {
                        input.setError(getString(R.string.please_insert_valid_phone_number));
                        return;
                    }
                    // Reached once validation passes; the dialog closes while the update request
                    // is still running.
                    dialog.dismiss();
                } else {
                    input.setError(getString(R.string.empty_error));
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    private void bindViews() {

        // Requires rootView to be inflated; onCreateView calls this right after inflating.
        profileImage = (ImageView) rootView.findViewById(R.id.profilePic);
        emailText = (TextView) rootView.findViewById(R.id.userEmail);
        nameText = (TextView) rootView.findViewById(R.id.userName);
        phoneText = (TextView) rootView.findViewById(R.id.userPhone);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoPicker();
            }
        });

        // The pencil icon only forwards the tap to the picture's own click handler.
        rootView.findViewById(R.id.editProfilePic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileImage.performClick();
            }
        });

        changePasswordButton = (Button) rootView.findViewById(R.id.changePassword);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkingProgress();
            }
        });

        rootView.findViewById(R.id.shareUserId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUserId(activity.currentUser.getUid());
            }
        });

        // The current on-screen name is passed as the prefill, and EDIT_NAME makes the dialog use
        // a person-name keyboard and the name validation.
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(getString(R.string.title_user_name), getString(R.string.message_user_name), nameText.getText().toString(), EDIT_NAME);
            }
        });

        // Forwards to nameText's click handler so both controls open the same dialog.
        rootView.findViewById(R.id.editName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameText.performClick();
            }
        });

        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        rootView.findViewById(R.id.editMobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneText.performLongClick();
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    }

    /**
     * Returns without touching any view when there is no user or currentUser.isAnonymous() is true. The
     * layout's default texts then remain.
     */
    private void populateProfile() {
        if (activity.currentUser == null || activity.currentUser.isAnonymous()) {
            return;
        }

        // Find out if the user has a password in the list of providers
        boolean hasPasswordProvider = false;
        // The loop sets hasPasswordProvider when any provider id equals "password", for example
        // ["google.com", "password"]; a null list leaves it false.
        if (activity.currentUser.getProviders() != null) {
            for (String provider : activity.currentUser.getProviders()) {
                if (provider.equals("password")) {
                    hasPasswordProvider = true;
                    break;
                }
            }
        }
        // Show the change password button only when they have a password provider
        changePasswordButton.setVisibility(View.GONE);
        if (hasPasswordProvider) {
            changePasswordButton.setVisibility(View.VISIBLE);
        }

        String name = activity.currentUser.getDisplayName();
        // Each field falls back to a "not found" string when the value is null or empty, so stale
        // text from the layout never stays.
        if (name != null && !name.isEmpty()) {
            nameText.setText(name);
        } else {
            nameText.setText(R.string.user_name_not_found);
        }

        String email = activity.currentUser.getEmail();
        if (email != null && !email.isEmpty()) {
            emailText.setText(email);
        } else {
            emailText.setText(R.string.email_address_not_found);
        }

        String phone = activity.currentUser.getPhoneNumber();
        if (phone != null && !phone.isEmpty()) {
            phoneText.setText(phone);
        } else {
            phoneText.setText(R.string.phone_number_not_found);
        }

        // The picture is loaded only when getPhotoUrl() returns a value; otherwise the layout's image stays.
        if (activity.currentUser.getPhotoUrl() != null) {
            // Picasso shows the placeholder while the image downloads and crops the result to a
            // circle.
            Picasso.get()
                    .load(activity.currentUser.getPhotoUrl())
                    .placeholder(R.drawable.user_dummy_profile_pic)
                    .transform(new CircleTransformation())
                    .into(profileImage);
        }
    }

    private void shareUserId(String id) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        String subject = "User ID for Remote Attendance Systems";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Same intent as the share in the organizations screen, except that the id is put on its
        // own line.
        String msg = "Please checkout my User ID, you can send me a request using this ID:\n" + id;
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * The header and email text change only when task.isSuccessful() is true. A failure leaves the old
     * address on screen and shows the error.
     */
    private void updateEmail(final String email) {
        // The request goes through the auth user held by HomeActivity; the listener runs after the
        // server replies.
        activity.currentUser.updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    activity.updateNavHeader();
                    emailText.setText(email);
                } else if (task.getException() != null) {
                    showError(task.getException().getMessage());
                }
            }
        });


    }

    /**
     * The current getPhotoUrl() value is passed as the photo URI, so the request carries the existing
     * picture along with the new name.
     */
    private void updateName(final String name) {
        // Set the display name in the Auth user object and update the TextView if successful
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .setPhotoUri(activity.currentUser.getPhotoUrl())
                .build();
        // On failure nothing is shown and the old name stays on screen and in the header.
        activity.currentUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    activity.updateNavHeader();
                    nameText.setText(name);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before bindViews and read again in onActivityCreated, which relies on it being
        // set here.
        activity = (HomeActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void openPhotoPicker() {
        showWorkingProgress();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so populateProfile finds the views that bindViews has already
        // looked up.
        activity.setToolbarTitle(getString(R.string.profile));
        populateProfile();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateReceiver);
    }
}
