// Stand-in for Google Play services' GoogleSignInAccount (not served here): the signed-in
// account's server auth code.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
