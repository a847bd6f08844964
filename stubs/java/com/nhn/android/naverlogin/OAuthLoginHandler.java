// Stand-in for the Naver login SDK's OAuthLoginHandler (not served here): told whether the login
// issued a token.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {

    public abstract void run(boolean success);
}
