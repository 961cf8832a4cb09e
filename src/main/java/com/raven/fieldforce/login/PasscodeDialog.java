/*
 * Shows a full-screen four-digit keypad that, depending on a mode chosen in setupIndicators, sets
 * a first passcode, changes it, turns passcode protection on or off, or unlocks the app. Digit and
 * delete buttons edit enteredDigits, and each edit calls evaluateInput. That method refreshes the
 * indicator dots and, once four digits exist, stores or compares them according to mode and
 * advances the mode. Persistent state lives in PreferenceStore: the passcode, the on/off flag and
 * a wrong-entry counter. A confirmed new or changed passcode is also sent through
 * DatabaseRepository. setupIndicators runs from onActivityCreated before any entry, because it
 * builds the dots, loads the stored passcode and picks the mode.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raven.fieldforce.InitialActivity;
import com.raven.fieldforce.R;
import com.raven.fieldforce.base.BaseFragment;
import com.raven.fieldforce.data.DatabaseRepository;
import com.raven.fieldforce.utils.PreferenceStore;

import java.util.ArrayList;

public class PasscodeDialog extends BaseFragment {
    private View rootView;
    private TextView cancelButton;
    private TextView deleteButton;
    private TextView statusText;
    private LinearLayout indicatorLayout;
    /**
     * In confirm modes 4 and 7 the count lives only here. In the other modes it is reloaded from
     * the persisted counter and written back to it.
     */
    private int failedAttempts = 0;
    private ArrayList<Integer> enteredDigits = new ArrayList<>();
    /**
     * Holds the saved passcode in the verify modes, or the first entry of a new passcode while
     * modes 4 and 7 wait for confirmation.
     */
    private String storedPasscode = "";
    private final int passcodeLength = 4;
    private ImageButton backButton;
    // 1 unlock, 2 new passcode, 4 confirm new passcode, 5 old passcode,
    // 6 new passcode after change, 7 confirm changed passcode, 8 turn on, 9 turn off
    private int mode = 0;

    private void bindViews() {
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.passcodeLay);
        backButton = (ImageButton) rootView.findViewById(R.id.topBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        cancelButton = (TextView) rootView.findViewById(R.id.passcodeCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPasscode();
            }
        });
        deleteButton = (TextView) rootView.findViewById(R.id.passcodeDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        // A long press restarts the flow: setupIndicators rebuilds the dots and picks the mode
        // again from the stored passcode and arguments, so a half-made new passcode is dropped.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToast(R.string.please_start_again);
                setupIndicators();
                clearInput();
                return true;
            }
        });
        Button button1 = (Button) rootView.findViewById(R.id.passcodeButton1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(1);
            }
        });
        Button button2 = (Button) rootView.findViewById(R.id.passcodeButton2);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(2);
            }
        });
        Button button3 = (Button) rootView.findViewById(R.id.passcodeButton3);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(3);
            }
        });
        Button button4 = (Button) rootView.findViewById(R.id.passcodeButton4);
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(4);
            }
        });
        Button button5 = (Button) rootView.findViewById(R.id.passcodeButton5);
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(5);
            }
        });
        Button button6 = (Button) rootView.findViewById(R.id.passcodeButton6);
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(6);
            }
        });
        Button button7 = (Button) rootView.findViewById(R.id.passcodeButton7);
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(7);
            }
        });
        Button button8 = (Button) rootView.findViewById(R.id.passcodeButton8);
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(8);
            }
        });
        Button button9 = (Button) rootView.findViewById(R.id.passcodeButton9);
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(9);
            }
        });
        Button button0 = (Button) rootView.findViewById(R.id.passcodeButton0);
        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit(0);
            }
        });
        statusText = (TextView) rootView.findViewById(R.id.passcodeStatus);
    }

    /**
     * Lights the first enteredDigits.size() dots; with two digits entered, dots 0 and 1 are
     * selected and dots 2 and 3 are not. Nothing else happens until four digits exist.
     */
    private void evaluateInput() {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            if (i < enteredDigits.size()) {
                indicatorLayout.getChildAt(i).setSelected(true);
            } else {
                indicatorLayout.getChildAt(i).setSelected(false);
            }
        }
        if (enteredDigits.size() >= passcodeLength) {
            // Digits are joined as text, so the keys 0, 0, 1, 2 give "0012" with the leading zeros
            // kept.
            String inputPasscode = "";
            for (int digit : enteredDigits) {
                inputPasscode = inputPasscode + digit;
            }
            // Modes 2 and 6 only remember the first entry and move to their confirm mode (4 or 7);
            // the next four digits must equal it.
            if (mode == 2) {
                storedPasscode = inputPasscode;
                mode = 4;
                statusText.setText(R.string.please_insert_new_passcode_again);
            } else if (mode == 4) {
                if (inputPasscode.equals(storedPasscode)) {
                    showToast(R.string.passcode_set_successfully);
                    PreferenceStore.setUserPasscode(inputPasscode);
                    PreferenceStore.setPasscodeMode(true);
                    // Setting a first passcode saves it, turns protection on and uploads it. The
                    // change flow in mode 7 saves and uploads but leaves the on/off flag
                    // unchanged.
                    uploadPasscode(inputPasscode);
                    finishPasscodeFlow();
                } else {
                    handleWrongInput();
                }
            } else if (mode == 5) {
                if (inputPasscode.equals(storedPasscode)) {
                    mode = 6;
                    statusText.setText(R.string.please_insert_new_passcode);
                } else {
                    handleWrongInput();
                }
            } else if (mode == 6) {
                storedPasscode = inputPasscode;
                mode = 7;
                statusText.setText(R.string.please_insert_new_passcode_again);
            } else if (mode == 7) {
                if (inputPasscode.equals(storedPasscode)) {
                    showToast(R.string.passcode_changed_successfully);
                    PreferenceStore.setUserPasscode(inputPasscode);
                    uploadPasscode(inputPasscode);
                    finishPasscodeFlow();
                } else {
                    handleWrongInput();
                }
            } else if (mode == 8) {
                if (inputPasscode.equals(storedPasscode)) {
                    showToast(R.string.passcode_on_successfully);
                    PreferenceStore.setPasscodeMode(true);
                    finishPasscodeFlow();
                } else {
                    handleWrongInput();
                }
            } else if (mode == 9) {
                if (inputPasscode.equals(storedPasscode)) {
                    showToast(R.string.passcode_off_successfully);
                    PreferenceStore.setPasscodeMode(false);
                    finishPasscodeFlow();
                } else {
                    handleWrongInput();
                }
            } else if (mode == 1) {
                // When the host is InitialActivity, a correct unlock opens home directly; any
                // other host closes through the back path.
                if (inputPasscode.equals(storedPasscode)) {
                    showToast(R.string.login_success);
                    if (getActivity() instanceof InitialActivity) {
                        ((InitialActivity) getActivity()).openHome();
                    } else {
                        finishPasscodeFlow();
                    }
                } else {
                    handleWrongInput();
                }
            }
            // Runs after every full entry, whether it matched or not, so the next entry starts
            // empty.
            clearInput();
        }
    }

    /**
     * In confirm modes 4 and 7, once the in-memory count reaches 5 it resets to 0 and the flow
     * restarts through setupIndicators without the mismatch message. In modes 1, 5, 8 and 9 the
     * count is read from PreferenceStore, incremented and saved back, so it outlives the dialog.
     */
    private void handleWrongInput() {
        if (mode == 4 || mode == 7) {
            failedAttempts++;
            if (failedAttempts >= 5) {
                failedAttempts = 0;
                showToast(R.string.please_start_again);
                setupIndicators();
                return;
            }
        } else {
            failedAttempts = PreferenceStore.getWrongPasscodeCount();
            failedAttempts++;
            PreferenceStore.setWrongPasscodeCount(failedAttempts);
        }
        statusText.setText(R.string.passcode_not_matched);
        showToast(R.string.wrong_passcode_please_try_again);
    }

    /**
     * Resets the persisted wrong-entry count, then closes by clicking the back button, whose
     * handler hands off to the activity's back handling.
     */
    private void finishPasscodeFlow() {
        PreferenceStore.setWrongPasscodeCount(0);
        backButton.performClick();
    }

    /**
     * Keeps the mode and storedPasscode, unlike setupIndicators, so a wrong confirmation is
     * retried against the same first entry.
     */
    private void clearInput() {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            indicatorLayout.getChildAt(i).setSelected(false);
        }
        enteredDigits.clear();
    }

    /**
     * Recreates passcodeLength dots sized in density-scaled pixels. For example, at density 2 each
     * dot is 30 by 30 pixels with 20-pixel margins. It then reloads the stored passcode and
     * chooses the mode.
     */
    private void setupIndicators() {
        indicatorLayout.removeAllViews();
        for (int i = 0; i < passcodeLength; i++) {
            int width = (int) (15 * InitialActivity.density);
            int height = (int) (15 * InitialActivity.density);
            int margin = (int) (10 * InitialActivity.density);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(margin, margin, margin, margin);
            TextView circle = new TextView(getActivity());
            circle.setLayoutParams(layoutParams);
            circle.setBackgroundResource(R.drawable.passcode_indicator_selector);
            indicatorLayout.addView(circle);
        }
        storedPasscode = PreferenceStore.getUserPasscode();
        // With no saved passcode, the set-up flow starts whatever the arguments say.
        if (storedPasscode == null || storedPasscode.isEmpty()) {
            mode = 2;
            statusText.setText(R.string.please_insert_new_passcode);
        } else {
            // The keyForPasscode argument selects change (5) or unlock (1). Any other value, or no
            // arguments, toggles protection: it asks to turn it off when it is on (mode 9) and on
            // when it is off (mode 8).
            Bundle arguments = getArguments();
            if (arguments != null) {
                int key = arguments.getInt("keyForPasscode", -1);
                if (key == 5) {
                    mode = 5;
                    statusText.setText(R.string.please_insert_old_passcode);
                    return;
                } else if (key == 1) {
                    mode = 1;
                    statusText.setText(R.string.please_insert_your_passcode);
                    return;
                }
            }
            if (PreferenceStore.isPasscodeMode()) {
                mode = 9;
                statusText.setText(R.string.please_insert_your_passcode_for_off_passcode);
            } else {
                mode = 8;
                statusText.setText(R.string.please_insert_your_passcode_for_on_passcode);
            }
        }
    }

    private void uploadPasscode(String passcode) {
        DatabaseRepository databaseRepository = new DatabaseRepository();
        databaseRepository.updatePasscode(passcode);
    }

    /**
     * No length check is needed here: evaluateInput acts on the fourth digit and then clears the
     * list, so the list never holds more than four.
     */
    private void addDigit(int digit) {
        enteredDigits.add(digit);
        evaluateInput();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_passcode, container, false);
        // Resets the count so attempts from an earlier view of this fragment do not count toward
        // the confirm-mode limit.
        failedAttempts = 0;
        bindViews();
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

    public void cancelPasscode() {
        backButton.performClick();
    }

    /**
     * An empty list is ignored. After a removal the list has fewer than four digits, so
     * evaluateInput only refreshes the dots.
     */
    public void deleteDigit() {
        if (enteredDigits.size() > 0) {
            enteredDigits.remove(enteredDigits.size() - 1);
            evaluateInput();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key in the dialog goes to the host activity's back handling instead of only
        // closing the dialog.
        return new Dialog(getActivity(), getDialogTheme()) {
            @Override
            public void onBackPressed() {
                PasscodeDialog.this.getActivity().onBackPressed();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // Runs once the activity exists, because setupIndicators creates the dot views with
        // getActivity.
        setupIndicators();
    }
}
