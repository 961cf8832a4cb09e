// Stand-in for Google Play services' GoogleSignInAccount: the Google account chosen in the account picker.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    /** The id token is the one the picker's result carried, else the account's email. */
    GoogleSignInAccount(String email, String idToken) {
        this.idToken = idToken != null ? idToken : email;
    }

    public String getIdToken() {
        return idToken;
    }
}
