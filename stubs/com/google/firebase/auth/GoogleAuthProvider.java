// Stand-in for Firebase Auth's GoogleAuthProvider: makes Google credentials.
package com.google.firebase.auth;

/**
 * Token rule: the id token IS the Google account's email address. Signing in with the credential
 * signs in the account that has this email, or creates it (with the email and no display name).
 */
public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, null);
    }
}
