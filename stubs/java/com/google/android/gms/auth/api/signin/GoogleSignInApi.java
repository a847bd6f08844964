// Stand-in for Google Play services' GoogleSignInApi (not served here).
// getSignInIntent: implicit Intent, action "com.google.android.gms.auth.GOOGLE_SIGN_IN", extras
//   "server_client_id" (String, when a server auth code is asked for), "force_code_for_refresh_token"
//   and "request_email" (booleans); the app starts it for result with request code 999.
// getSignInResultFromIntent reads the screen's result intent: String extra "server_auth_code"
//   means success (status 0); otherwise int extra "status_code" (default 12501, cancelled; also for
//   a null intent). A status of 0 without a code succeeds with a null server auth code.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_FORCE_CODE = "force_code_for_refresh_token";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    public static final String EXTRA_STATUS_CODE = "status_code";
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options == null) throw new IllegalStateException("GoogleApiClient was built without Auth.GOOGLE_SIGN_IN_API");
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (options.serverClientId != null) {
            intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
            intent.putExtra(EXTRA_FORCE_CODE, options.forceCodeForRefreshToken);
        }
        intent.putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        int status = code != null ? 0 : data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
        return new GoogleSignInResult(new Status(status), status == 0 ? new GoogleSignInAccount(code) : null);
    }
}
