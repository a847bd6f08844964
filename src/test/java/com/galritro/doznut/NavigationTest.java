/*
 * Checks the main activity's tab bar, back-key chain, page dialogs and bridge helpers against the
 * stub site under Robolectric. start resets the static Include_Tabbar instance and badge count
 * before each activity, so every test builds its tab bar from scratch. tabs waits for the five
 * tabs and two option rows the default site data yields, and tap clicks a tab's round icon. Looper
 * idling and Host.passTime drive the posted and timed work that the dialogs and back steps depend
 * on.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.net.http.SslCertificate;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Tab bar, back key, page dialogs, bridge helpers. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    static final String SITE = "http://www.site-test.example";
    ActMain main;

    private void start() {
        Host.setUp();
        Include_Tabbar.include_Tabbar = null;
        Include_Tabbar.badgecnt = 0;
        main = Host.startMain().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String url() {
        return shadowOf(ActMain.mainWb).getLastLoadedUrl();
    }

    /**
     * Polls because the tab bar and its option rows are filled after the activity starts, not
     * during startMain.
     */
    private ViewGroup tabs() {
        ViewGroup tabs = main.findViewById(R.id.scroll_addView);
        ViewGroup options = main.findViewById(R.id.tabbar_option_menu_linear);
        Host.waitFor("the tabs", () -> tabs.getChildCount() == 5 && options.getChildCount() == 2);
        return tabs;
    }

    private static void tap(ViewGroup tabs, int i) {
        tabs.getChildAt(i).findViewById(R.id.tab_round_icon).performClick();
    }

    @Test
    public void tabBarLoadsTabsAndOpensTheOptionMenu() {
        start();
        ViewGroup tabs = tabs();
        // Every one of the five tabs must have loaded an icon drawable.
        for (int i = 0; i < 5; i++) {
            assertNotNull(((ImageView) tabs.getChildAt(i).findViewById(R.id.tab_round_icon)).getDrawable());
        }
        tap(tabs, 1);
        assertEquals(SITE + "/shop", url());
        tap(tabs, 3);
        // The "my" tab at index 3 opens the start page with openAppAction=my and is_login=false,
        // since no login was made.
        assertEquals(SITE + "/?openAppAction=my&is_login=false", url());

        View menu = ActMain.tabbar_option_menu;
        // Tab 4 toggles the option menu: the first tap shows it, the second hides it, and the
        // third shows it again for the row checks.
        tap(tabs, 4);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(tabs, 4);
        assertEquals(View.GONE, menu.getVisibility());
        tap(tabs, 4);
        ViewGroup options = main.findViewById(R.id.tabbar_option_menu_linear);
        assertEquals("앱 설정", ((TextView) options.getChildAt(0).findViewById(R.id.option_text)).getText().toString());
        // The first row hides the menu and starts ActSetting; the second row finishes the
        // activity.
        options.getChildAt(0).findViewById(R.id.tabbar_option_menu_item).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(ActSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        options.getChildAt(1).findViewById(R.id.tabbar_option_menu_item).performClick();
        assertTrue(main.isFinishing());
    }

    // Four tabs of which one cannot be built; the others keep their data
    @Test
    public void tabBarFollowsItsDataWhenATabIsMissing() throws Exception {
        JSONArray items = Host.setUp().site().getJSONObject("tabbar_data").getJSONArray("items");
        // After the removal four items remain; the first is given background_color "none" and the
        // last round icons, while only three tabs are expected.
        items.remove(0);
        items.getJSONObject(0).put("background_color", "none");
        items.getJSONObject(3).put("is_icon_round", true);
        Include_Tabbar.include_Tabbar = null;
        main = Host.startMain().get();
        ViewGroup tabs = main.findViewById(R.id.scroll_addView);
        ViewGroup options = main.findViewById(R.id.tabbar_option_menu_linear);
        Host.waitFor("alarm, my, the menu tab and two menu rows", () -> tabs.getChildCount() == 3 && options.getChildCount() == 2);
        tap(tabs, 0);
        assertEquals(SITE + "/alarm", url());
        // The last item's round setting shows on child 2, not child 3, because one of the earlier
        // items produced no tab.
        assertTrue(((RoundedImageView) tabs.getChildAt(2).findViewById(R.id.tab_round_icon)).isOval());
        // A badge count of 5 for alarm must show on child 0 only, with the "my" tab's badge
        // staying hidden.
        new ClsDn(main).updateIconBadge("alarm", main, 5);
        idle();
        assertEquals("5", ((TextView) tabs.getChildAt(0).findViewById(R.id.badge_cnt)).getText().toString());
        assertEquals(View.VISIBLE, tabs.getChildAt(0).findViewById(R.id.badge_view).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(1).findViewById(R.id.badge_view).getVisibility());
    }

    @Test
    public void backKeyClosesBrowserMenuHistoryThenAsks() {
        start();
        // the user went from the start page to /shop (a WebView history of two pages)
        String home = url();
        shadowOf(ActMain.mainWb).pushEntryToHistory(home);
        shadowOf(ActMain.mainWb).pushEntryToHistory(SITE + "/shop");
        // Opening a partner URL creates the browser fragment, and the option menu is then shown,
        // so the back chain has the fragment, the menu and the history to go through.
        main.wbClient.shouldOverrideUrlLoading(ActMain.mainWb, "http://www.partner-test.example/event");
        idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("URL_FRAG"));
        ActMain.tabbar_option_menu.setVisibility(View.VISIBLE);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key first asks the page whether a site dialog is open, by loading a javascript:
        // URL.
        assertEquals("javascript:SITE_MEMBER.isDialogOpen()", url());
        // the page has no SITE_MEMBER: the back step goes on
        shadowOf(ActMain.mainWb).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught ReferenceError: SITE_MEMBER is not defined", SITE, 1, ConsoleMessage.MessageLevel.ERROR));
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("URL_FRAG"));
        assertEquals(View.VISIBLE, ActMain.tabbar_option_menu.getVisibility());

        // dialogClose acts as a further back step: it hides the menu, then goes back in history to
        // home, and asks about exiting only when nothing is left.
        DnJavascript page = (DnJavascript) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        page.dialogClose();
        idle();
        assertEquals(View.GONE, ActMain.tabbar_option_menu.getVisibility());
        page.dialogClose();
        idle();
        assertEquals(home, ActMain.mainWb.getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        page.dialogClose();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button dismisses the question without finishing; the next dialogClose asks
        // again, and the positive button finishes.
        assertFalse(ask.isShowing() || main.isFinishing());
        page.dialogClose();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /**
     * Builds a JsResult whose receiver stores getResult() into out[0], so a confirmed alert leaves
     * true there.
     */
    private static JsResult result(Boolean[] out) {
        return new JsResult(r -> out[0] = r.getResult());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        start();
        WebChromeClient chrome = shadowOf(ActMain.mainWb).getWebChromeClient();
        DnDialog dialog = main.wbClient.dnDialog;
        TextView body = dialog.dialog.findViewById(R.id.txt_body);
        Boolean[] alert = {null};
        // An empty subclass is enough for the shadow to record whether proceed was called.
        SslErrorHandler ssl = new SslErrorHandler() {};

        assertTrue(chrome.onJsAlert(ActMain.mainWb, SITE, "저장되었습니다", result(alert)));
        assertTrue(dialog.dialog.isShowing());
        assertEquals("저장되었습니다", body.getText().toString());
        dialog.btnConfirm.performClick();
        // The confirm button must both confirm the alert's result and dismiss the dialog.
        assertTrue(alert[0] && !dialog.dialog.isShowing());

        JsResult confirm = new JsResult(null);
        assertTrue(chrome.onJsConfirm(ActMain.mainWb, SITE, "삭제할까요?", confirm));
        // Only a confirm shows the cancel button; tapping it cancels the JsResult and dismisses
        // the dialog.
        assertEquals(View.VISIBLE, dialog.btnCancle.getVisibility());
        dialog.btnCancle.performClick();
        assertTrue(shadowOf(confirm).wasCancelled() && !dialog.dialog.isShowing());

        main.wbClient.onReceivedSslError(ActMain.mainWb, ssl, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SITE));
        assertTrue(body.getText().toString().contains("신뢰할 수 없습니다"));
        dialog.btnConfirm.performClick();
        // An untrusted-certificate error shows its message in the same dialog, and confirming it
        // proceeds with the load.
        assertTrue(shadowOf(ssl).wasProceedCalled());

        // the loading dialog ends with its animation; a page dialog ends it first
        dialog.showProgressDialog();
        assertTrue(dialog.progressDialog.isShowing());
        // After idling, dismissProgressDialog keeps the dialog showing; only after
        // Host.passTime(400) has it gone.
        idle();
        dialog.dismissProgressDialog();
        assertTrue(dialog.progressDialog.isShowing());
        Host.passTime(400);
        assertFalse(dialog.progressDialog.isShowing());
        dialog.showProgressDialog();
        idle();
        chrome.onJsAlert(ActMain.mainWb, SITE, "완료", result(alert));
        Host.passTime(400);
        assertTrue(dialog.dialog.isShowing() && !dialog.progressDialog.isShowing());
    }

    @Test
    public void bridgeHelpersBadgeAndKeyboard() {
        start();
        ViewGroup tabs = tabs();
        DnJavascript page = (DnJavascript) shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        // Worked example: a count of 150 shows as "99+" on the alarm tab, child 2 of the default
        // five, while Host.lastBadge records the full 150.
        page.updateIconBadge(150, "alarm");
        idle();
        assertEquals(150, Host.lastBadge());
        assertEquals("99+", ((TextView) tabs.getChildAt(2).findViewById(R.id.badge_cnt)).getText().toString());
        assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById(R.id.badge_view).getVisibility());

        // Robolectric's WebView never holds the focus, so no view is handed on; its keyboard shows all the same
        InputMethodManager keyboard = main.getSystemService(InputMethodManager.class);
        page.showKeyboard();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        page.hideKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
