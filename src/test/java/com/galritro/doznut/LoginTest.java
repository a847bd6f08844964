/*
 * Tests the DnJavascript bridge registered as "dozAndroidBridge" against the stub SiteServer.
 * checkLogin sets the stored login status, reports a member to the site once and puts the member
 * image into the "my" tab. appSocialLogin runs the kakao, naver, google and facebook flows. For
 * each flow, login loads PAGE and passes the JSON, answer returns the provider screen's result,
 * and oauth waits for the site's /oauth URL, whose code and state assertOauth compares. A failed
 * or cancelled flow must leave the WebView on PAGE. start must run first, because it sets server,
 * main and bridge.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubhost.SiteServer;

/** The page's login check and the social logins through the dozAndroidBridge. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * STATE is PAGE's path and query plus "|". The provider name is appended to it, and "|merge"
     * is added when isMerge is Y; for example, a merged kakao login gives
     * "/member/login?back=/shop&from=tab|kakao|merge".
     */
    static final String SITE = "http://www.site-test.example", PAGE = SITE + "/member/login?back=/shop&from=tab", STATE = "/member/login?back=/shop&from=tab|";
    SiteServer server;
    ActMain main;
    DnJavascript bridge;

    private void start() {
        server = Host.setUp();
        main = Host.startMain().get();
        bridge = (DnJavascript) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
    }

    /**
     * Returns PAGE so that a failure case can assert the WebView stayed on the page the login
     * started from.
     */
    private String login(String json) {
        ActMain.mainWb.loadUrl(PAGE);
        bridge.appSocialLogin(json);
        return PAGE;
    }

    /** Waits for the provider's login screen and hands back its result as Android does. */
    private void answer(int resultCode, Intent data) throws InterruptedException {
        // A one-element array lets the polling lambda keep the intent it found.
        ShadowActivity.IntentForResult[] screen = new ShadowActivity.IntentForResult[1];
        // Polls because the provider screen is started asynchronously after appSocialLogin.
        Host.waitFor("the login screen", () -> (screen[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        Thread.sleep(100); // the user signs in
        shadowOf(main).receiveResult(screen[0].intent, resultCode, data);
    }

    private String oauth() {
        Host.waitFor("the oauth page", () -> shadowOf(ActMain.mainWb).getLastLoadedUrl().startsWith(SITE + "/oauth"));
        return shadowOf(ActMain.mainWb).getLastLoadedUrl();
    }

    /** The oauth page with its code, and the state that brings the user back to the whole page URL. */
    private static void assertOauth(String code, String state, String url) {
        Uri uri = Uri.parse(url);
        // Everything before the first '?' must be exactly the site's /oauth path; the code and
        // state are then read as decoded query parameters.
        assertEquals(SITE + "/oauth", url.substring(0, url.indexOf('?')));
        assertEquals(code + " " + state, uri.getQueryParameter("code") + " " + uri.getQueryParameter("state"));
    }

    @Test
    public void checkLoginStoresStatusSendsLoginOnceAndShowsMemberImage() throws Exception {
        start();
        // Waits until the tab bar is built with five tabs and a "my" entry; the icon of child 3 is
        // then captured.
        Host.waitFor("the my tab", () -> Include_Tabbar.include_Tabbar != null && Include_Tabbar.include_Tabbar.tabTagList.has("my")
                && ((ViewGroup) main.findViewById(R.id.scroll_addView)).getChildCount() == 5);
        ImageView my = ((ViewGroup) main.findViewById(R.id.scroll_addView)).getChildAt(3).findViewById(R.id.tab_round_icon);
        // The bitmap at this moment is kept so the wait below can detect the icon being replaced.
        Bitmap tabIcon = ((RoundedDrawable) my.getDrawable()).getSourceBitmap();
        ClsPreferences preferences = new ClsPreferences(main);

        // A member id of "undefined" stores status N.
        bridge.checkLogin("undefined", "Y");
        assertEquals("N", preferences.getPreferences(main, "setting", "LoginStatus", ""));

        // The stub site serves this path as solid red, so a centre pixel of 0xffff0000 (opaque
        // red) proves the member image replaced the icon.
        server.site().getJSONObject("images").put("/member/m1001.png", "#ff0000");
        bridge.checkLogin("m1001", "/member/m1001.png");
        Host.waitFor("status Y", () -> new ClsSetting(main).getLoginStatus());
        Host.waitFor("the member image", () -> ((RoundedDrawable) my.getDrawable()).getSourceBitmap() != tabIcon);
        Bitmap member = ((RoundedDrawable) my.getDrawable()).getSourceBitmap();
        assertEquals(0xffff0000, member.getPixel(member.getWidth() / 2, member.getHeight() / 2));
        // The same member is reported again. After the sleep and passTime let any pending work
        // run, set_login2 must still have exactly one call.
        bridge.checkLogin("m1001", "/member/m1001.png");
        Thread.sleep(500);
        Host.passTime(100);
        assertEquals(1, server.calls("set_login2").size());
        assertEquals("m1001", server.logins().get(new ClsSetting(main).getDeviceCode()));
        // An empty member id sets the status back to N.
        bridge.checkLogin("", "Y");
        assertEquals("N", preferences.getPreferences(main, "setting", "LoginStatus", ""));
    }

    @Test
    public void checkLoginGoesOnOnASiteWithoutTabBar() throws Exception {
        // Clearing the static tab bar and serving an empty tabbar_data means checkLogin runs with
        // no tab bar to update.
        Include_Tabbar.include_Tabbar = null; // as in a fresh process
        server = Host.setUp();
        server.site().put("tabbar_data", new JSONObject());
        main = Host.startMain().get();
        bridge = (DnJavascript) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        bridge.checkLogin("M-40404", "/member/face.png");
        Host.waitFor("status Y", () -> new ClsSetting(main).getLoginStatus());
        assertEquals("M-40404", server.logins().get(new ClsSetting(main).getDeviceCode()));
    }

    /** A cancelled attempt shows its error once and takes no part in the next login. */
    @Test
    public void kakaoLoginHandsTheExchangedTokenToTheSite() throws Exception {
        start();
        // The toast count is taken before the first attempt, so the two cancelled attempts must
        // add exactly two toasts.
        int toasts = ShadowToast.shownToastCount();
        String page = login("{type:'kakao', rest_api:'kakao-rest-key', isMerge:'N'}");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.KR_socail_google_error), ShadowToast.getTextOfLatestToast());
        assertEquals(page, shadowOf(ActMain.mainWb).getLastLoadedUrl());

        login("{type:'kakao', rest_api:'kakao-rest-key', isMerge:'Y'}");
        // The refresh_token extra is what the app exchanges; the server's kakaoTokens map gives
        // the code expected in the /oauth URL.
        answer(Activity.RESULT_OK, new Intent().putExtra("refresh_token", "kakao-refresh-1"));
        oauth();
        // The sleep and passTime let background and delayed main-thread work finish before the
        // last loaded URL is read.
        Thread.sleep(300);
        Host.passTime(100);
        assertOauth(server.kakaoTokens().get("kakao-refresh-1"), STATE + "kakao|merge", shadowOf(ActMain.mainWb).getLastLoadedUrl());

        login("{type:'kakao', rest_api:'kakao-rest-key', isMerge:'N'}");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void naverGoogleAndFacebookLoginsAndTheirFailures() throws Exception {
        start();
        String url;
        login("{type:'naver', client_id:'naver-id', client_secret:'naver-secret', isMerge:'N'}");
        // Naver needs no answer call; the expected code is read straight from the OAuthLogin
        // instance.
        url = oauth();
        assertOauth(OAuthLogin.getInstance().getAccessToken(main), STATE + "naver", url);
        // An empty client_id must make OAuthLogin record an error other than NONE, while the page
        // stays as loaded.
        String page = login("{type:'naver', client_id:'', client_secret:'naver-secret', isMerge:'N'}");
        Host.waitFor("the naver error", () -> OAuthLogin.getInstance().getLastErrorCode(main) != OAuthErrorCode.NONE);
        assertEquals(page, shadowOf(ActMain.mainWb).getLastLoadedUrl());

        login("{type:'google', client_id:'google-id', client_secret:'google-secret', isMerge:'Y'}");
        // The google server_auth_code is exchanged by the server, and googleTokens maps it to the
        // code the /oauth URL must carry.
        answer(Activity.RESULT_OK, new Intent().putExtra("server_auth_code", "4/google-code-1"));
        url = oauth();
        assertOauth(server.googleTokens().get("4/google-code-1"), STATE + "google|merge", url);
        page = login("{type:'google', client_id:'google-id', client_secret:'google-secret', isMerge:'N'}");
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled google login shows the same KR_socail_google_error text as a cancelled kakao
        // login.
        assertEquals(main.getString(R.string.KR_socail_google_error), ShadowToast.getTextOfLatestToast());
        assertEquals(page, shadowOf(ActMain.mainWb).getLastLoadedUrl());

        login("{type:'facebook', isMerge:'Y'}");
        // The facebook access_token is passed on unchanged as the code, with no exchange through
        // the server.
        answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-1"));
        assertOauth("fb-token-1", STATE + "facebook|merge", oauth());
        page = login("{type:'facebook', isMerge:'Y'}");
        // A cancelled facebook login only leaves the page as it was; this test checks no toast for
        // it.
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(page, shadowOf(ActMain.mainWb).getLastLoadedUrl());
    }
}
