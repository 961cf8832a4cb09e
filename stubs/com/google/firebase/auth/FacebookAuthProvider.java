// Stand-in for Firebase Auth's FacebookAuthProvider: makes Facebook credentials.
package com.google.firebase.auth;

/**
 * Token rule: the access token IS the Facebook user id. Signing in with the credential signs in
 * the account linked to this Facebook user id, or creates it (no email, no display name).
 */
public class FacebookAuthProvider {

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
