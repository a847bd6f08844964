// Stand-in for the Kakao SDK's AuthType (not served here): how the session is opened.
package com.kakao.auth;

public enum AuthType {
    KAKAO_TALK
}
