// Stand-in for the Kakao SDK's Session (not served here).
// open(AuthType, Activity) starts KakaoTalk's login for result:
//   implicit Intent, action "com.kakao.talk.action.LOGIN", extra "auth_type" (the AuthType name),
//   request code 10001.
// handleActivityResult answers true only for 10001: RESULT_OK with String extra "refresh_token"
// opens the session with that token and calls onSessionOpened() on every added callback; any other
// result calls onSessionOpenFailed (CANCELED_OPERATION for RESULT_CANCELED, else
// AUTHORIZATION_FAILED).
package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.util.exception.KakaoException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Session {

    public static final String ACTION_LOGIN = "com.kakao.talk.action.LOGIN";
    public static final String EXTRA_AUTH_TYPE = "auth_type";
    public static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    public static final int REQUEST_CODE = 10001;

    private static Session currentSession;

    private final List<ISessionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile String refreshToken;

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) currentSession = new Session();
        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void open(AuthType authType, Activity activity) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_AUTH_TYPE, authType.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return false;
        String token = data == null ? null : data.getStringExtra(EXTRA_REFRESH_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            refreshToken = token;
            for (ISessionCallback callback : callbacks) callback.onSessionOpened();
        } else {
            KakaoException exception = resultCode == Activity.RESULT_CANCELED
                    ? new KakaoException(KakaoException.ErrorType.CANCELED_OPERATION, "KakaoTalk login was cancelled")
                    : new KakaoException(KakaoException.ErrorType.AUTHORIZATION_FAILED, "KakaoTalk login failed (result " + resultCode + ")");
            for (ISessionCallback callback : callbacks) callback.onSessionOpenFailed(exception);
        }
        return true;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
