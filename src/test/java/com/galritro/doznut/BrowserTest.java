/*
 * Drives the in-app browser fragment tagged "URL_FRAG" under Robolectric. A partner URL handed to
 * the main WebView's client opens the fragment. The tests then exercise the fragment's own
 * WebView, its toolbar and copy popup, and the activity menu items that act on it. Each test calls
 * Host.setUp and then Host.startMain, and idles the main looper after any step that posts work,
 * because fragment transactions and dialog answers only land once queued messages run. The
 * back-key checks depend on a fixed order: the browser's history first, then the fragment, then
 * the activity finishing.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The in-app browser (FragmentWeb) that WbClient opens for other sites. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void inAppBrowserShowsCopiesRefreshesOpensOutsideAndGoesBack() {
        Host.setUp();
        ActMain main = Host.startMain().get();
        String first = "https://www.partner-test.example/event", next = "https://www.partner-test.example/event/detail?id=12345";
        // Handing the partner URL to the main WebView's client is what opens the fragment, so that
        // URL must be the fragment WebView's first load.
        shadowOf(ActMain.mainWb).getWebViewClient().shouldOverrideUrlLoading(ActMain.mainWb, first);
        idle();
        FragmentWeb web = (FragmentWeb) main.getFragmentManager().findFragmentByTag("URL_FRAG");
        WebView view = web.fragWebView;
        assertEquals(first, shadowOf(view).getLastLoadedUrl());

        // a link in the page loads in the browser; its title and URL show in the toolbar
        shadowOf(view).pushEntryToHistory(first);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        // The link goes through the fragment WebView's own client, and the assertions below expect
        // it on that same view rather than in a new fragment.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
        shadowOf(view).pushEntryToHistory(next);
        idle();
        assertEquals(next, shadowOf(view).getLastLoadedUrl());
        assertEquals(view.getTitle(), web.fragment_toolbar.getTitle().toString());
        assertEquals(next, web.fragment_toolbar.getSubtitle().toString());

        // the toolbar opens the copy popup (URL shortened to 37 characters)
        web.fragment_toolbar.performClick();
        assertEquals(View.VISIBLE, web.copy_popup.getVisibility());
        assertEquals(next.substring(0, 37) + "...", web.copy_url.getText().toString());
        web.touch_copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must get the full URL, not the shortened popup text.
        assertEquals(next, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(new ClsLang(main).getLang("copy_url"), ShadowToast.getTextOfLatestToast());
        web.touch_end_top.performClick();
        assertEquals(View.GONE, web.copy_popup.getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_refresh_icon);
        // A single reload on the fragment's WebView shows that the activity menu item was routed
        // to the open browser.
        assertEquals(1, shadowOf(view).getReloadInvocations());

        // the default browser only after the question is answered
        shadowOf(main).clickMenuItem(R.id.menu_default_browser);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new ClsLang(main).getLang("open_default_browser"), shadowOf(ask).getMessage().toString());
        // Nothing has been started yet, so the menu click alone only asks the question.
        assertNull(shadowOf(main).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent outside = shadowOf(main).getNextStartedActivity();
        // Action and data are joined into one string so that a mismatch shows both values in one
        // failure message.
        assertEquals(Intent.ACTION_VIEW + " " + next, outside.getAction() + " " + outside.getDataString());

        // back: first the browser's history, then it closes and the main back key is handed back
        main.onBackPressed();
        // The first back press only steps back in the fragment's history, and the same fragment
        // instance stays attached.
        assertEquals(first, view.getUrl());
        assertSame(web, main.getFragmentManager().findFragmentByTag("URL_FRAG"));
        main.onBackPressed();
        // Idling lets the fragment removal commit before the lookup.
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("URL_FRAG"));
        main.onBackPressed();
        // With the fragment gone, this third back press belongs to the activity itself, and it
        // finishes.
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeClosesTheBrowserAndLinksWithoutAnAppStay() {
        Host.setUp();
        ActMain main = Host.startMain().get();
        shadowOf(ActMain.mainWb).getWebViewClient().shouldOverrideUrlLoading(ActMain.mainWb, "https://www.partner-test.example/event");
        idle();
        WebView view = ((FragmentWeb) main.getFragmentManager().findFragmentByTag("URL_FRAG")).fragWebView;
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // here nothing is registered for tel: or mailto:.
        shadowOf(main.getApplication()).checkActivities(true);
        for (String url : new String[]{"tel:021234567", "mailto:help@site-test.example"}) {
            // true means the client consumed the URL, so it is not loaded in the page, and the
            // assertion after the loop shows that nothing was started either.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // closed by the toolbar's home: the back key then goes on to the main page
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertNull(main.getFragmentManager().findFragmentByTag("URL_FRAG"));
        // After the home item has closed the browser, one back press is enough to finish the
        // activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Runs every task queued on the main looper, which includes fragment commits and posted dialog
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
