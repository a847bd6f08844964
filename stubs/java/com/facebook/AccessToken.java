// Stand-in for the Facebook Android SDK's AccessToken (not served here): the token string the
// login screen returned.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
