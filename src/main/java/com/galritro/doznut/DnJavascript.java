/*
 * Exposes methods that page JavaScript can call, and passes each call to helper objects that the
 * constructor builds once per instance. checkLogin keeps the stored login flag in step with the
 * member code the page reports, and it may also reload the image on the "my" tab. appSocialLogin
 * parses a JSON description, saves provider keys in preferences, and then starts a
 * SocailLoginClass task for that provider. The constructor casts the static ActMain.mainAct, and
 * openPostAlbum casts the given Context to ActMain.
 */
package com.galritro.doznut;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class DnJavascript {
    private Context mContext;
    private ClsDn dn = null;
    private ActMain main = null;
    private ClsDnApi dnApi = null;
    private ClsSetting setting = null;
    private ClsPreferences preferences;

    /**
     * The fields start null, so every check here passes. Each helper is created once, from the
     * context passed in.
     */
    DnJavascript(Context c) {
        mContext = c;
        if(dn == null) {
            dn = new ClsDn(mContext);
        }
        if (main == null) {
            main = (ActMain) ActMain.mainAct;
        }
        if (dnApi == null) {
            dnApi = new ClsDnApi(mContext);
        }
        if (setting == null) {
            setting = new ClsSetting(mContext);
        }
        if (preferences == null) {
            preferences = new ClsPreferences(mContext);
        }
    }

    @JavascriptInterface
    public void openPostAlbum(){        /** 포스팅 작성 열기 */
        dn.dnLog("d", "openPostAlbum");
        // The cast needs the bridge to have been built with an ActMain context; any other context
        // throws ClassCastException.
        dn.showSelCameraAlbumDialog((ActMain) mContext, "post");
    }

    @JavascriptInterface
    public void checkLogin(String member_code, String imagepath){  /** 로그인 확인 */
            /* ---- 이미지 변경 ---- */
            if(!imagepath.equals("Y")) {
                // An imagepath of exactly "Y" skips the image change. The tab image is only
                // reloaded when login is enabled and a tab bar exists.
                if(setting.isUseLogin() && Include_Tabbar.include_Tabbar != null) {       /* 로그인 사용 시, 탭바가 있을 때 */
                    // A relative path such as "/img/a.png" becomes dn.getApiUrl() + "/img/a.png".
                    // A value containing "http" anywhere is used unchanged.
                    String urlFullpath = (!imagepath.contains("http")) ? dn.getApiUrl() + imagepath : imagepath;
                    try {
                        // If tabTagList has no "my" key, this throws a JSONException, which is
                        // logged, and the tab image stays as it was.
                        int myTabIndex = Include_Tabbar.include_Tabbar.tabTagList.getInt("my");
                        new ClsDn.NetworkImageBitmapReturn(Include_Tabbar.include_Tabbar, "change", myTabIndex).execute(urlFullpath);
                    } catch (JSONException e) {
                        dn.dnLog("e", e.getMessage());
                    }
                }
            }

            /* ---- 이미지 변경끝 ---- */

            /* ---- 로그인 체크 ---- */
            if (member_code.equals("") || member_code.equals("undefined")) {      // 로그아웃 상태
                // An empty string, or the literal text "undefined" that JavaScript passes for a
                // missing value, counts as logged out.
                setting.setLoginStatus("N");
            } else {                                                              // 로그인 상태
                // setLogin runs only when the stored status is not already logged in, so repeated
                // calls with the same member code do not log in again.
                if (!setting.getLoginStatus()) {
                    dnApi.setLogin(member_code);
                }
            }
    }

    @JavascriptInterface
    public void updateIconBadge(int cnt, String type) {     /** 뱃지 업데이트 */
        // The badge helper takes its arguments in a different order: type, context, count.
        dn.updateIconBadge(type, mContext, cnt);
    }

    @JavascriptInterface
    public void hideKeyboard() {
        dn.hideKeyboard();
    }

    @JavascriptInterface
    public void showKeyboard() {
        dn.showKeyboard();
    }

    @JavascriptInterface
    public void dialogClose() {
        // Uses the static main activity rather than mContext.
        ActMain actMain = ((ActMain) ActMain.mainAct);
        actMain.actionKeyDown();

    }

    @JavascriptInterface
    public void appSocialLogin(final String socialInfoJsonData) {
        try {
            JSONObject socialInfo = new JSONObject(socialInfoJsonData);
            dn.dnLog("e", socialInfo.toString());
            // isMerge is true only for the exact string "Y". A missing key throws before any
            // preference is written.
            SocailLoginClass socailLoginClass = new SocailLoginClass(mContext, (socialInfo.getString("isMerge").equals("Y")) ? true : false);
            // A type that matches no case does nothing; no task starts.
            switch ( socialInfo.getString("type") ) {
                case "kakao":
                    // Provider keys are saved before execute is called. The facebook case saves
                    // nothing.
                    preferences.setPreferences(mContext, "kakao", "rest_api", socialInfo.getString("rest_api"));
                    socailLoginClass.execute("kakao");
                    break; 
                case "naver":
                    preferences.setPreferences(mContext, "naver", "client_id", socialInfo.getString("client_id"));
                    preferences.setPreferences(mContext, "naver", "client_secret", socialInfo.getString("client_secret"));
                    socailLoginClass.execute("naver");
                    break;
                case "google":
                    preferences.setPreferences(mContext, "google", "client_id", socialInfo.getString("client_id"));
                    preferences.setPreferences(mContext, "google", "client_secret", socialInfo.getString("client_secret"));
                    socailLoginClass.execute("google");
                    break;
                case "facebook":
                    socailLoginClass.execute("facebook");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
