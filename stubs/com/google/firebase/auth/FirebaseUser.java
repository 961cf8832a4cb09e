// Stand-in for Firebase Auth's FirebaseUser: one account of the in-memory account list.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The same object stays in FirebaseAuth's account list, so a profile change is kept for the next
 * sign-in. Tasks are returned already completed.
 */
public class FirebaseUser {

    final String uid;
    /** Provider ids in the order they were linked: "password", "google.com", "facebook.com", "phone". */
    final List<String> providers = new ArrayList<>();
    String displayName;
    Uri photoUrl;
    String email;
    String phoneNumber;
    String password;
    String facebookUserId;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** There is no anonymous sign-in here. */
    public boolean isAnonymous() {
        return false;
    }

    public List<String> getProviders() {
        return new ArrayList<>(providers);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Fails when another account already has the email. */
    public Task<Void> updateEmail(String email) {
        FirebaseUser owner = FirebaseAuth.findByEmail(email);
        if (owner != null && owner != this) {
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        this.email = email;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) {
            displayName = request.displayName;
        }
        if (request.photoUriSet) {
            photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
    }
}
