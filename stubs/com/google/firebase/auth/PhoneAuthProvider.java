// Stand-in for Firebase Auth's PhoneAuthProvider: "sends" SMS codes to the log and makes phone credentials.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * verifyPhoneNumber makes a random 6-digit code and, instead of an SMS, writes it to the log under
 * the tag "FirebaseAuth" as "SMS code sent to {phone number}: {code}" (the code is the last 6
 * characters of the line). It then calls onCodeSent on the main thread. Each request gets its own
 * verification id; only a credential with that id and that code signs in.
 */
public class PhoneAuthProvider {

    private static final String TAG = "FirebaseAuth";
    private static final Random random = new Random();
    private static PhoneAuthProvider instance;

    /** Verification id to the phone number and to the code sent for it. */
    static final Map<String, String> phoneNumbers = new HashMap<>();
    static final Map<String, String> sentCodes = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The timeout, the activity and the resending token change nothing here. */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        final String verificationId = FirebaseAuth.randomId(28);
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        phoneNumbers.put(verificationId, phoneNumber);
        sentCodes.put(verificationId, code);
        Log.i(TAG, "SMS code sent to " + phoneNumber + ": " + code);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
