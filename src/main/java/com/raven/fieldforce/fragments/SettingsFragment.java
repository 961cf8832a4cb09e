/*
 * A settings screen with four rows: notification, passcode, add note and reminder. Tapping a row
 * marks it as selected and clears the other three. The notification row passes the tap on to its
 * switch, whose state is saved to PreferenceStore and shown in the row title. The passcode row
 * asks MainActivity to show the passcode screen, with false on a tap and true on a long press, and
 * its title is read again from PreferenceStore on each resume. The add-note and reminder rows only
 * show a toast. Views are bound in onCreateView and the listeners are attached later, in
 * onActivityCreated.
 */
package com.raven.fieldforce.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.raven.fieldforce.MainActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseDialogFragment;
import com.raven.fieldforce.utils.PreferenceStore;

public class SettingsFragment extends BaseDialogFragment {

    private View rootView;
    private MainActivity mainActivity;
    private LinearLayout notificationLayout;
    private TextView notificationTitle;
    private Switch notificationSwitch;
    private LinearLayout passcodeLayout;
    private TextView passcodeTitle;
    private LinearLayout addNoteLayout;
    private TextView addNoteTitle;
    private ImageView addNoteArrow;
    private LinearLayout reminderLayout;
    private ImageView reminderArrow;


    /**
     * setupListeners uses every field set here, so this runs right after inflation, before
     * onActivityCreated.
     */
    private void bindViews() {

        notificationLayout = (LinearLayout)rootView.findViewById(R.id.settingsNotificationLay);
        notificationTitle = (TextView)rootView.findViewById(R.id.settingsNotificationTitle);
        notificationSwitch = (Switch)rootView.findViewById(R.id.settingsNotificationSwitch);

        passcodeLayout = (LinearLayout)rootView.findViewById(R.id.settingsPasscodeLay);
        passcodeTitle = (TextView)rootView.findViewById(R.id.settingsPasscodeTitle);

        addNoteLayout = (LinearLayout)rootView.findViewById(R.id.settingsAddNoteLay);
        addNoteTitle = (TextView)rootView.findViewById(R.id.settingsAddNoteTitle);
        addNoteArrow = (ImageView)rootView.findViewById(R.id.arrowViewAddNote);

        reminderLayout = (LinearLayout)rootView.findViewById(R.id.settingsReminderLay);
        addNoteTitle = (TextView)rootView.findViewById(R.id.settingsAddNoteTitle);
        reminderArrow = (ImageView)rootView.findViewById(R.id.arrowViewReminder);
    }

    /**
     * Each row handler selects its own row and clears the other three, so at most one row appears
     * selected at a time.
     */
    private void setupListeners() {

        // Notification option
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                notificationLayout.setSelected(true);
                passcodeLayout.setSelected(false);
                addNoteLayout.setSelected(false);
                reminderLayout.setSelected(false);

                // performClick on the switch toggles its checked state and runs the switch's own
                // click listener, so the new value is saved through updateNotificationState.
                notificationSwitch.performClick();
            }
        });

        // Passcode option
        passcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                passcodeLayout.setSelected(true);
                // A plain tap passes false; the long-press handler passes the same call with true,
                // and MainActivity decides what that flag changes.
                mainActivity.showPasscodeFragment(false);

                notificationLayout.setSelected(false);
                addNoteLayout.setSelected(false);
                reminderLayout.setSelected(false);
            }
        });

        // Passcode long click option
        passcodeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                passcodeLayout.setSelected(true);
                mainActivity.showPasscodeFragment(true);

                notificationLayout.setSelected(false);
                addNoteLayout.setSelected(false);
                reminderLayout.setSelected(false);

                // Returning true consumes the long press, so the plain click listener does not
                // also fire when the finger lifts.
                return true;
            }
        });

        // Add Note option
        addNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addNoteLayout.setSelected(true);
                showToast(R.string.working_progress);

                notificationLayout.setSelected(false);
                passcodeLayout.setSelected(false);
                reminderLayout.setSelected(false);
            }
        });

        // Add Reminder option
        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                reminderLayout.setSelected(true);
                showToast(R.string.working_progress);

                notificationLayout.setSelected(false);
                passcodeLayout.setSelected(false);
                addNoteLayout.setSelected(false);
            }
        });

        // toggle switch action
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                updateNotificationState();
            }
        });
        // setChecked does not run the click listener, so the title is refreshed by an explicit
        // call, and that call writes back the value it just read.
        notificationSwitch.setChecked(PreferenceStore.isNotificationOn());
        updateNotificationState();
    }

    /**
     * Only the title text changes here; the passcode mode itself is read from PreferenceStore and
     * never changed by this method.
     */
    private void updatePasscodeText() {

        if (PreferenceStore.isPasscodeMode()) {

            passcodeTitle.setText(R.string.please_off_passcode);
        }
        else {

            passcodeTitle.setText(R.string.please_on_passcode);
        }
    }

    /**
     * The switch, not the stored preference, is the source here; for example, a checked switch
     * gives the please-off title and stores true, and an unchecked one gives please-on and stores
     * false.
     */
    private void updateNotificationState() {

        if (notificationSwitch.isChecked()) {

            notificationTitle.setText(R.string.please_off_notification);
        } else {

            notificationTitle.setText(R.string.please_on_notification);
        }

        PreferenceStore.setNotificationOn(notificationSwitch.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The passcode text is read from PreferenceStore each time onResume runs, not once at setup, so
        // it follows the stored mode whenever that changes.
        updatePasscodeText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        bindViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity.showSettingsToolbar();
        // Listeners are attached only here, after onCreateView has bound the views and after the
        // toolbar is set up.
        setupListeners();
    }
}
