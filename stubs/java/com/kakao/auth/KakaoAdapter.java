// Stand-in for the Kakao SDK's KakaoAdapter (not served here): the type the app's adapter extends
// and hands to KakaoSDK.init. This stand-in needs nothing from it.
package com.kakao.auth;

public abstract class KakaoAdapter {
}
