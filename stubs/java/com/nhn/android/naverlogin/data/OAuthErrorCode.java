// Stand-in for the Naver login SDK's OAuthErrorCode (not served here): the last login error.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE(""),
    INVALID_CLIENT("invalid_client");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
