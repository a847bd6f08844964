/*
 * Starts a social login for the provider named by the string given to execute and, for Kakao,
 * Naver and Facebook, hands the resulting access token to the app's main web view by loading the
 * site's /oauth URL with the token and a state suffix from dn.getUrlstate. SDK calls that need the
 * UI are posted to the main looper, since doInBackground runs on a worker thread. Kakao first
 * swaps its refresh token for a fresh access token over Volley, Naver URL-encodes its token, and
 * Facebook passes the token as the SDK returns it. Google only launches the sign-in activity and
 * leaves the result to ActMain, saving the merge flag in preferences for it. The flows share
 * ActMain's static mainAct, mainWb and callbackManager.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvatix.doznut.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.auth.AuthType;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;

public class SocailLoginClass extends AsyncTask<String, Void, Void>{

    /**
     * After login, get token for each social and hand it to the web view.
    **/

    OAuthLogin mOAuthLoginModule;
    SessionCallback callback;
    /**
     * Lets only the first open or failure reported to this instance's Kakao callback act;
     * kakaoLogin sets it to true before each attempt.
     */
    boolean isKakaofirst;
    ClsPreferences preferences;

    Context mContext;
    ClsDn dn;
    /**
     * Passed to dn.getUrlstate for each provider's URL, and saved as "Y" or "N" for Google.
     */
    boolean isMerge;
    public SocailLoginClass(Context mContext,boolean isMerge) {
        // The helper is built from ActMain.mainAct, not from the context passed in.
        this.dn = new ClsDn(ActMain.mainAct);
        this.preferences = new ClsPreferences(mContext);
        this.mContext = mContext;
        this.isMerge = isMerge;
    }

    @Override
    protected Void doInBackground(String... params) {

        // An unknown value matches no case and the task does nothing; empty params throws
        // ArrayIndexOutOfBoundsException, and a null string throws NullPointerException at the
        // switch.
        String state = params[0];
        switch (state){
            case "kakao":
                kakaoLogin();
                break;
            case "naver":
                naverLogin();
                break;
            case "facebook":
                facebookLogin();
                break;
            case "google":
                googleLogin();
                break;
        }

        return null;
    }


    /**
     * Kakao login through the native sdk (KakaoTalk).
     */
    public void kakaoLogin(){
        isKakaofirst = true;
        callback = new SessionCallback();
        // The callback is added before the session is opened so it receives that open's result;
        // nothing here removes it afterwards.
        Session.getCurrentSession().addCallback(callback);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Opening the session shows UI, so it runs on the main thread rather than in
                // doInBackground.
                Session.getCurrentSession().open(AuthType.KAKAO_TALK, ActMain.mainAct);
            }
        });

    }
    /**
     * kakao session callback.
     */
    private class SessionCallback implements ISessionCallback {

        @Override
        public void onSessionOpened() {
            /**
             * SESSION CALLBACK 이 여러 번 호출될 수 있으므로, 최초 1회만 처리
             */
            if(isKakaofirst){
                isKakaofirst = false;
                /**
                 * exchange the refresh token, then pass the access token to the webview
                 */
                HashMap<String, String> postData = new HashMap<String, String>();
                postData.put("grant_type", "refresh_token");
                // The client id comes from the "kakao"/"rest_api" preference, with an empty
                // default if it was never stored.
                postData.put("client_id",preferences.getPreferences(mContext,"kakao","rest_api",""));
                postData.put("refresh_token", Session.getCurrentSession().getRefreshToken());
                // Only the key names are logged, not the token values.
                dn.dnLog("e", postData.keySet().toString());
                DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, "https://kauth.kakao.com/oauth/token", postData, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        dn.dnLog("e", "kakao token response received");
                        try {
                            // For a domain D and token T the URL is D/oauth?code=T followed by
                            // whatever getUrlstate returns for this merge flag and "kakao".
                            String data_url = dn.getSiteDomain() + "/oauth?code=" + result.getString("access_token")+dn.getUrlstate(isMerge,"kakao");
                            ActMain.mainWb.loadUrl(data_url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        arg0.printStackTrace();
                        dn.dnLog("e", "" + arg0.getLocalizedMessage());
                        dn.dnLog("e", "" + arg0.getMessage());
                        // The user sees the same error string resource that the Google flow uses.
                        Toast.makeText(ActMain.mainAct, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();
                    }
                });
                DnVolleySingleton.getInstance(ActMain.mainAct).getRequestQueue().add(jsonRequest);
            }
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            // Like a success, a failure ends this attempt: its callback stays on the session but
            // acts no more.
            if(!isKakaofirst) return;
            isKakaofirst = false;
            try {
                Toast.makeText(ActMain.mainAct, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();
                dn.dnLog("e", exception.getErrorType().toString());
                dn.dnLog("e", exception.getMessage());

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Naver Login
     */
    public void naverLogin(){
        mOAuthLoginModule = OAuthLogin.getInstance();
        // The client id and secret come from the "naver" preferences, and the app name is passed
        // as the client name.
        mOAuthLoginModule.init(ActMain.mainAct, preferences.getPreferences(mContext,"naver","client_id",""), preferences.getPreferences(mContext,"naver","client_secret",""), mContext.getResources().getString(R.string.app_name));
        mOAuthLoginModule.setMarketLinkWorking(true);
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The outcome arrives in mOAuthLoginHandler.
                mOAuthLoginModule.startOauthLoginActivity(ActMain.mainAct,mOAuthLoginHandler);
            }
        });


    }

    /**
     * Fetches the Naver profile XML with the stored access token and logs each parsed field.
     */
    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected String doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/getUserProfile.xml";
            String at = mOAuthLoginModule.getAccessToken(ActMain.mainAct);
            // requestApi makes a network call, so it runs in doInBackground.
            return mOAuthLoginModule.requestApi(ActMain.mainAct, at, url);

        }

        @Override
        protected void onPostExecute(String content) {

            // All nine slots are logged, including null ones that no field filled.
            for (String str : Pasingversiondata(content)){
                dn.dnLog("w",str);
            }

        }
    }
    /**
     * Collects, in document order, the text of every element that is not one of the listed wrapper
     * tags into a fixed nine-slot array. For example,
     * <response><email>a</email><name>b</name></response> gives ["a", "b", then seven nulls]. An
     * empty leaf such as <x></x> raises no TEXT event, so later fields shift up one slot. A tenth
     * value throws ArrayIndexOutOfBoundsException, which the catch swallows, leaving the first
     * nine. Null input is also caught and returns all nulls.
     */
    private String[] Pasingversiondata(String html_data) {

        String[] f_array = new String[9];
        try {
            XmlPullParserFactory parserCreator = XmlPullParserFactory
                    .newInstance();
            XmlPullParser parser = parserCreator.newPullParser();

            InputStream input  = new ByteArrayInputStream(html_data.getBytes("UTF-8"));
            parser.setInput(input, "UTF-8");

            int parserEvent = parser.getEventType();
            String tag;
            boolean inText = false;
            int colIdx = 0;

            while (parserEvent != XmlPullParser.END_DOCUMENT) {
                switch (parserEvent) {
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();

                        // Wrapper tags turn capture off, and any other start tag turns it on, so
                        // only text directly after a leaf's start tag is kept.
                        if (tag.compareTo("xml") == 0) {
                            inText = false;
                        } else if (tag.compareTo("data") == 0) {
                            inText = false;
                        } else if (tag.compareTo("result") == 0) {
                            inText = false;
                        } else if (tag.compareTo("resultcode") == 0) {
                            inText = false;
                        } else if (tag.compareTo("message") == 0) {
                            inText = false;
                        } else if (tag.compareTo("response") == 0) {
                            inText = false;
                        } else {
                            inText = true;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        tag = parser.getName();

                        if (inText) {
                            if (parser.getText() == null) {
                                f_array[colIdx] = "";
                            } else {
                                f_array[colIdx] = parser.getText().trim();
                            }

                            colIdx++;
                        }

                        // Capture resets after one text event, so whitespace between tags and any
                        // later text chunk of the same element is ignored.
                        inText = false;
                        break;
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();
                        inText = false;
                        break;
                }

                parserEvent = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return f_array;
    }


    /**
     * login by naver..
     */

    private OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {

            if (success) {
                try {
                    // The token is URL-encoded before it goes into the query string; the catch
                    // fires only if UTF-8 is unsupported.
                    final String encodingAt = URLEncoder.encode(mOAuthLoginModule.getAccessToken(ActMain.mainAct),"UTF-8");
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // loadUrl must run on the main thread, so the URL is built and loaded in a
                    // posted Runnable.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String data_url = dn.getSiteDomain() + "/oauth?code=" + encodingAt+dn.getUrlstate(isMerge,"naver");
                            ActMain.mainWb.loadUrl(data_url);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


             } else {
                 // On failure no URL is loaded and nothing is shown to the user.
                 String errorCode = mOAuthLoginModule.getLastErrorCode(ActMain.mainAct).getCode();
                 String errorDesc = mOAuthLoginModule.getLastErrorDesc(ActMain.mainAct);

            }

        }
    };

    /**
     * Facebook callback.
     */
    public void facebookLogin(){

        // Login is started, then the callback is registered; the result reaches it through
        // ActMain.callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(ActMain.mainAct, Arrays.asList("public_profile", "email"));
        LoginManager.getInstance().registerCallback(ActMain.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        try{
                            // Any exception while reading the token, such as a null token, is only
                            // printed, and no URL is loaded.
                            String data_url = dn.getSiteDomain() + "/oauth?code=" +loginResult.getAccessToken().getToken()+dn.getUrlstate(isMerge,"facebook");
                            ActMain.mainWb.loadUrl(data_url);

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }

                    // Cancelling loads nothing and shows nothing.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        exception.printStackTrace();
                    }
                });
    }

    /**
     * Google Callback.
     */
    public void googleLogin() {

        dn.dnLog("e", "소셜로그인 (구글) 시작함 ");
        // Requests a server auth code for the client id stored under "google"/"client_id", without
        // forcing a refresh-token code, plus the email scope.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(preferences.getPreferences(mContext,"google","client_id",""),false)
                .requestEmail()
                .build();

        ActMain.mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The client is auto-managed by ActMain.mainAct and is built on the UI thread,
                // together with the intent.
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(ActMain.mainAct)
                        .enableAutoManage(ActMain.mainAct, onConnectionFailedListener)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The sign-in result does not carry the request's extras, so the flag is kept in
                // the "google"/"isMarge" preference for ActMain's result handler.
                preferences.setPreferences(mContext, "google", "isMarge", isMerge ? "Y" : "N");
                // Request code 999 identifies this sign-in when the result returns to
                // ActMain.mainAct.
                ActMain.mainAct.startActivityForResult(signInIntent, 999);
                // Auto-management is stopped right after launch, because an activity allows only
                // one auto-managed client per id, and a second googleLogin would otherwise throw
                // IllegalStateException.
                mGoogleApiClient.stopAutoManage(ActMain.mainAct);
            }
        });

    }
    /**
     * Connection failures are only logged, and the user sees nothing.
     */
    GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            dn.dnLog("e", "onConnectionFailed:" + connectionResult);
        }
    };

}
