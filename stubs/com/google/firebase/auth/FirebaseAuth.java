// Stand-in for Firebase Auth's FirebaseAuth: the sign-in service, with its accounts in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One account list and one signed-in user per process. Every task is returned already completed;
 * play-services-tasks calls its listeners on the main thread. Sign-in by credential:
 * <ul>
 * <li>email and password: the account with that email and that password;</li>
 * <li>phone: the code sent for the verification id (see PhoneAuthProvider); the account with the
 * phone number, created when there is none;</li>
 * <li>Google: the token is the account's email (see GoogleAuthProvider); that account, created
 * when there is none;</li>
 * <li>Facebook: the token is the Facebook user id (see FacebookAuthProvider); the account linked to
 * it, created when there is none.</li>
 * </ul>
 * AuthResult's isNewUser tells whether the account was created by the call. Auth state listeners
 * are called on the main thread, as Firebase calls them: once when added, then after each sign-in
 * and sign-out.
 */
public class FirebaseAuth {

    private static final String ALPHANUMERICS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();
    private static final List<FirebaseUser> accounts = new ArrayList<>();
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;
    private final List<AuthStateListener> authStateListeners = new ArrayList<>();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
        notifyAuthStateListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    private void notifyAuthStateListeners() {
        for (AuthStateListener listener : authStateListeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (findByEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user = newAccount("password");
        user.email = email;
        user.password = password;
        return signIn(user, true);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        switch (credential.provider) {
            case "password":
                return signInWithPassword(credential.identity, credential.secret);
            case "phone":
                return signInWithPhone(credential.identity, credential.secret);
            case "google.com":
                return signInWithGoogle(credential.identity);
            default:
                return signInWithFacebook(credential.identity);
        }
    }

    private Task<AuthResult> signInWithPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signIn(user, false);
    }

    private Task<AuthResult> signInWithPhone(String verificationId, String smsCode) {
        String sentCode = PhoneAuthProvider.sentCodes.get(verificationId);
        if (sentCode == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        if (!sentCode.equals(smsCode)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        String phoneNumber = PhoneAuthProvider.phoneNumbers.get(verificationId);
        // a code signs in once
        PhoneAuthProvider.sentCodes.remove(verificationId);
        PhoneAuthProvider.phoneNumbers.remove(verificationId);

        for (FirebaseUser user : accounts) {
            if (phoneNumber.equals(user.phoneNumber)) {
                return signIn(user, false);
            }
        }
        FirebaseUser user = newAccount("phone");
        user.phoneNumber = phoneNumber;
        return signIn(user, true);
    }

    private Task<AuthResult> signInWithGoogle(String email) {
        FirebaseUser user = findByEmail(email);
        if (user != null) {
            if (!user.providers.contains("google.com")) {
                user.providers.add("google.com");
            }
            return signIn(user, false);
        }
        user = newAccount("google.com");
        user.email = email;
        return signIn(user, true);
    }

    private Task<AuthResult> signInWithFacebook(String facebookUserId) {
        for (FirebaseUser user : accounts) {
            if (facebookUserId.equals(user.facebookUserId)) {
                return signIn(user, false);
            }
        }
        FirebaseUser user = newAccount("facebook.com");
        user.facebookUserId = facebookUserId;
        return signIn(user, true);
    }

    private FirebaseUser newAccount(String provider) {
        FirebaseUser user = new FirebaseUser(randomId(28));
        user.providers.add(provider);
        accounts.add(user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user, boolean newUser) {
        currentUser = user;
        notifyAuthStateListeners();
        return Tasks.forResult(new AuthResult(newUser));
    }

    /** Emails are matched without regard to case, as Firebase does. */
    static FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    static String randomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(ALPHANUMERICS.charAt(random.nextInt(ALPHANUMERICS.length())));
        }
        return id.toString();
    }

    public interface AuthStateListener {

        void onAuthStateChanged(FirebaseAuth auth);
    }
}
