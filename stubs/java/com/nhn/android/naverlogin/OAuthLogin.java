// Stand-in for the Naver login SDK's OAuthLogin (not served here).
// With a client id and secret given to init, startOauthLoginActivity issues a fresh random access
// token and calls the handler with true; without them it records INVALID_CLIENT and calls it with
// false. requestApi performs a blocking HTTP GET with "Authorization: Bearer <token>" (call it off
// the main thread) and returns the body, or null on failure.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public final class OAuthLogin {

    private static OAuthLogin instance;

    private String clientId;
    private String clientSecret;
    private String clientName;
    private volatile String accessToken;
    private volatile OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private volatile String lastErrorDesc = "";

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) instance = new OAuthLogin();
        return instance;
    }

    public synchronized void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
    }

    /** Opening the market for a missing Naver app: no market here, so it has no effect. */
    public void setMarketLinkWorking(boolean marketLinkWorking) {
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success;
        synchronized (this) {
            success = !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret);
            if (success) {
                accessToken = UUID.randomUUID().toString().replace("-", "");
                lastErrorCode = OAuthErrorCode.NONE;
                lastErrorDesc = "";
            } else {
                accessToken = null;
                lastErrorCode = OAuthErrorCode.INVALID_CLIENT;
                lastErrorDesc = "client id or client secret missing for " + clientName;
            }
        }
        handler.run(success);
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public String requestApi(Context context, String token, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
