// Stand-in for the Facebook SDK's AccessToken: names the Facebook account that logged in.
package com.facebook;

/** The stand-in's token is the Facebook user id itself (see LoginButton). */
public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
