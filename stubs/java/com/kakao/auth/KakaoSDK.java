// Stand-in for the Kakao SDK's KakaoSDK (not served here): keeps the app's adapter.
package com.kakao.auth;

public final class KakaoSDK {

    private static KakaoAdapter adapter;

    public static synchronized void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }
}
