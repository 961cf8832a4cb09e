// Stand-in for Firebase Auth's AuthCredential: the provider and the identity a sign-in names.
package com.google.firebase.auth;

public class AuthCredential {

    /** "password", "google.com", "facebook.com" or "phone". */
    final String provider;
    /** The email, the Google token, the Facebook token or the verification id. */
    final String identity;
    /** The password or the SMS code; null for Google and Facebook. */
    final String secret;

    AuthCredential(String provider, String identity, String secret) {
        this.provider = provider;
        this.identity = identity;
        this.secret = secret;
    }
}
