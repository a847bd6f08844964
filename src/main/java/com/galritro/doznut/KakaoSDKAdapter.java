package com.galritro.doznut;

import com.kakao.auth.KakaoAdapter;

/**
 * 카카오 SDK 초기화용 어댑터. ActMain 에서 KakaoSDK.init 에 넘긴다.
 */
public class KakaoSDKAdapter extends KakaoAdapter {
}
