/*
 * Each test launches ActMain, takes the WebViewClient installed on its main WebView and feeds it
 * URLs. It then checks whether shouldOverrideUrlLoading leaves the load to the WebView, which
 * activity intent is started, and whether a FragmentWeb tagged URL_FRAG is added. The started
 * helper asserts that a URL was intercepted, idles the main looper so posted work runs, and
 * returns the next started intent or null. The last test instead builds ActMain with a VIEW intent
 * and checks when that URL is routed and how later intents are handled.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** WbClient's routing of the main WebView's links, and URLs handed in by intent. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * Base URL of the site the app treats as its own; links under it stay in the main WebView.
     */
    static final String SITE = "http://www.site-test.example";
    /**
     * Set by start and by the intent test; started reads this activity's started intents.
     */
    ActMain main;

    private WebViewClient start() {
        Host.setUp();
        main = Host.startMain().get();
        return shadowOf(ActMain.mainWb).getWebViewClient();
    }

    private Intent started(String url, WebViewClient client) {
        assertTrue(url, client.shouldOverrideUrlLoading(ActMain.mainWb, url));
        // Idling runs anything the client posted to the main thread before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started, which the tests expect for links that open in the
        // app or open nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void siteLinksStayAndOtherSitesOpenTheInAppBrowser() {
        WebViewClient client = start();
        // Site links, including https and an upper-case host, return false, so the WebView loads
        // them itself.
        assertFalse(client.shouldOverrideUrlLoading(ActMain.mainWb, SITE + "/shop?cate=1"));
        assertFalse(client.shouldOverrideUrlLoading(ActMain.mainWb, "https://M.site-test.example/notice"));
        assertNull(main.getFragmentManager().findFragmentByTag("URL_FRAG"));

        // An outside site starts no activity and opens in a FragmentWeb tagged URL_FRAG, whose Url
        // argument holds the link.
        assertNull(started("https://www.partner-test.example/event", client));
        FragmentWeb web = (FragmentWeb) main.getFragmentManager().findFragmentByTag("URL_FRAG");
        assertEquals("https://www.partner-test.example/event", web.getArguments().getString("Url"));
    }

    @Test
    public void schemesGoToTheirApps() {
        WebViewClient client = start();
        // setting: opens ActSetting, tel: starts a dial intent, and sms: and mailto: start a
        // SENDTO intent, each carrying the URL as its data.
        assertEquals(ActSetting.class.getName(), started("setting://open", client).getComponent().getClassName());
        Intent dial = started("tel:021234567", client);
        assertEquals(Intent.ACTION_DIAL + " tel:021234567", dial.getAction() + " " + dial.getDataString());
        for (String url : new String[]{"sms:01012345678", "mailto:help@site-test.example"}) {
            Intent send = started(url, client);
            assertEquals(Intent.ACTION_SENDTO + " " + url, send.getAction() + " " + send.getDataString());
        }
        // A chat link on this host is passed to another app in an intent that carries the URL, and
        // no in-app browser fragment appears.
        String talk = "https://talk.naver.com/ct/w4abcd";
        assertEquals(talk, started(talk, client).getDataString());
        assertNull(main.getFragmentManager().findFragmentByTag("URL_FRAG"));

        // intent: opens the app that handles its scheme, else the market page of its package
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // no app for a phone or mail link: nothing opens and the page stays
        assertNull(started("tel:021234567", client));
        assertNull(started("mailto:help@site-test.example", client));
        // The intent: URL names both a scheme and a package. With only the market page registered,
        // the market page opens; once the scheme resolves too, the scheme's app opens in its
        // place.
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        handled("market://details?id=com.example.scanner");
        assertEquals("market://details?id=com.example.scanner", started(scan, client).getDataString());
        handled("zxing://scan/");
        Intent app = started(scan, client);
        assertEquals(Intent.ACTION_VIEW + " zxing://scan/", app.getAction() + " " + app.getDataString());

        assertNull(started("finish://", client));
        assertTrue(main.isFinishing());
    }

    /**
     * Registers a stand-alone activity for VIEW on the URL, so that with checkActivities on,
     * intents for it resolve.
     */
    private void handled(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void urlHandedInByIntentIsOpened() {
        Host.setUp();
        // Clearing the static WebView reference lets the wait below tell when this launch has made
        // its own.
        ActMain.mainWb = null;
        String event = "https://www.partner-test.example/event/7";
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(event))).setup();
        Host.waitFor("the site to load", () -> ActMain.mainWb != null && shadowOf(ActMain.mainWb).getLastLoadedUrl() != null);
        // The site's home page loads first, with an app_device_code parameter, instead of the URL
        // from the intent.
        assertTrue(shadowOf(ActMain.mainWb).getLastLoadedUrl().startsWith(SITE + "/?app_device_code="));
        main = controller.get();

        // routed once the first page has finished, and only then
        WebViewClient client = shadowOf(ActMain.mainWb).getWebViewClient();
        // Finishing the page twice still leaves one FragmentWeb, so the handed-in URL is routed
        // once only.
        for (int i = 0; i < 2; i++) {
            client.onPageFinished(ActMain.mainWb, SITE + "/");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, main.getFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentWeb).count());
        }
        FragmentWeb web = (FragmentWeb) main.getFragmentManager().findFragmentByTag("URL_FRAG");
        assertEquals(event, web.getArguments().getString("Url"));

        // a later intent: site URLs load at once, other sites not
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/notice/3")));
        // The site URL goes straight into the main WebView, and the other site's URL then leaves
        // the last loaded URL unchanged.
        assertEquals(SITE + "/notice/3", shadowOf(ActMain.mainWb).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.partner-test.example/x")));
        assertEquals(SITE + "/notice/3", shadowOf(ActMain.mainWb).getLastLoadedUrl());
    }
}
