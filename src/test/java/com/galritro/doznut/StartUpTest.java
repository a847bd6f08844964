/*
 * Robolectric tests that start ActMain against the site server returned by Host.setUp and check
 * what a start produces. They cover the first page loaded into the web view, the brand colour on
 * the progress bar and status bar, the language labels, the launch cover, the notification channel
 * and the stored hash key. Other tests take the app through an offline start, a network loss while
 * it runs, and GCM registration with the unread count reaching the badges. ActMain.mainWb and
 * Include_Tabbar's fields are static and outlive one activity, so start(true) clears the tab
 * bar's, and a test that must see its own web view nulls mainWb first. The server's settings are
 * edited live through site(), so a change made before a start shapes that start's answers.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvatix.doznut.R;

import dalnevan.PreferenceUtil;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubhost.SiteServer;

/** Start-up, offline start and network loss, push registration and badge. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    static final String SITE = "http://www.site-test.example";

    /**
     * With fresh set, the tab bar object and badge count left by an earlier start are cleared so
     * the new activity builds its own; start(false) keeps them, as a second start within one test
     * does.
     */
    private static ActivityController<ActMain> start(boolean fresh) {
        if (fresh) {
            Include_Tabbar.include_Tabbar = null;
            Include_Tabbar.badgecnt = 0;
        }
        return Host.startMain();
    }

    /**
     * Reads the URL of the last loadUrl on the static ActMain.mainWb, so it reflects whichever
     * activity last assigned that field.
     */
    private static String url() {
        return shadowOf(ActMain.mainWb).getLastLoadedUrl();
    }

    private static void assertBrand(ActMain main, int brand, boolean statusBar) {
        ProgressBar bar = main.findViewById(R.id.progressBar);
        LayerDrawable layers = (LayerDrawable) bar.getProgressDrawable();
        // The progress drawable must be a LayerDrawable whose progress_bar layer carries a SRC_IN
        // filter of exactly the brand colour; PorterDuffColorFilter equality compares colour and
        // mode.
        assertEquals(new PorterDuffColorFilter(brand, PorterDuff.Mode.SRC_IN), layers.findDrawableByLayerId(com.facebook.R.id.progress_bar).getColorFilter());
        // With statusBar true the status bar must equal main.darkenColor(brand); with false it
        // need only differ from it, so no particular colour is required then.
        assertEquals(statusBar, main.darkenColor(brand) == main.getWindow().getStatusBarColor());
    }

    @Test
    public void startUpLoadsTheSiteWithTheServersSettings() throws Exception {
        SiteServer server = Host.setUp();
        ActMain main = start(true).get();
        // The server gives each new serial the next code and a known serial its old code, so this
        // is the code the app got from init_app_info; it is null if that call never arrived.
        String device = server.deviceCode(Build.SERIAL);
        assertEquals(SITE + "/?app_device_code=" + device, url());
        assertEquals(SITE, new ClsDn(main).getSiteDomain());
        // a secure page's plain-http scripts are blocked, its images still load
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, ActMain.mainWb.getSettings().getMixedContentMode());
        assertBrand(main, Color.parseColor("#33aa77"), true);
        // the device speaks English; the server's KO switches the labels to the KR strings
        assertEquals("예", new ClsLang(main).getLang("back_finish_msg_yes"));

        View loading = main.findViewById(R.id.launchLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The cover is checked before any time passes, so it must still show right after start and
        // be gone once Host.passTime(2000) returns.
        Host.passTime(2000);
        assertEquals(View.GONE, loading.getVisibility());
        // getNotificationChannel gives null for an id never created, so this proves start-up
        // created the channel named by notificaation_channel_id.
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel(main.getString(R.string.notificaation_channel_id)));

        // MessageDigest's "SHA" is SHA-1; its 20 bytes in Base64 without line breaks make a
        // 28-character key, expected both in the app's settings and at the server.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(Host.CERTIFICATE), Base64.NO_WRAP);
        Host.waitFor("the hash key stored", () -> hash.equals(new ClsSetting(main).getNativeHashKey()));
        // The server keeps only the last set_hash_key value, so this checks what the app last
        // sent.
        assertEquals(hash, server.hashKey());

        start(false);
        // A second start without clearing calls init_app_info again, two calls in all, and the
        // same serial maps to the same code, so the first URL is unchanged.
        assertEquals(2, server.calls("init_app_info").size());
        assertEquals(SITE + "/?app_device_code=" + device, url());
    }

    @Test
    public void brandColourForms() throws Exception {
        SiteServer server = Host.setUp();
        // Short hex doubles each digit, so "#3a7" becomes #33aa77, that is 0xff33aa77; the rgba
        // form is expected as opaque rgb(10,20,30), its 0.5 alpha dropped.
        String[] forms = {"#3a7", "#1e88e5", "rgba(10,20,30,0.5)"};
        int[] colours = {0xff33aa77, 0xff1e88e5, Color.rgb(10, 20, 30)};
        for (int i = 0; i < forms.length; i++) {
            // site() is the live settings, so the next init_app_info answers these values; status
            // bar tinting is "Y" for the two hex forms and "N" for rgba.
            server.site().put("brand_color", forms[i]).put("use_brand_color_in_status_bar", i < 2 ? "Y" : "N");
            assertBrand(start(true).get(), colours[i], i < 2);
        }
    }

    @Test
    public void offlineStartShowsTheNetworkDialogAndRetries() {
        SiteServer server = Host.setUp();
        Host.setNetwork(false);
        // Nulled so the later wait for a loaded page cannot be met by a web view left from an
        // earlier start.
        ActMain.mainWb = null;
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        // Idling the main looper runs the tasks the start posted, and only then is the dialog
        // expected to show.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertEquals(new ClsLang(main).getLang("network_status_check"), ((TextView) offline.findViewById(R.id.pushMsgTitle)).getText().toString());
        // Tapping restart while still offline dismisses this dialog and shows a new one rather
        // than reusing it, as the next two checks require.
        offline.findViewById(R.id.networkStatusRestartBtn).performClick();
        Dialog still = ShadowDialog.getLatestDialog();
        assertNotSame(offline, still);
        assertTrue(still.isShowing() && !offline.isShowing());

        Host.setNetwork(true);
        // Once online, the same button must load the first page with the device code and dismiss
        // the dialog.
        still.findViewById(R.id.networkStatusRestartBtn).performClick();
        Host.waitFor("the site to load", () -> ActMain.mainWb != null && url() != null);
        assertEquals(SITE + "/?app_device_code=" + server.deviceCode(Build.SERIAL), url());
        assertFalse(still.isShowing());

        // the network is lost while the app is in front
        Host.setNetwork(false);
        // The connectivity broadcast is sent by hand and the looper idled so registered receivers
        // run before the newest dialog is looked up.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog lost = ShadowDialog.getLatestDialog();
        assertNotSame(still, lost);
        assertTrue(lost.isShowing());
        lost.findViewById(R.id.networkStatusEndBtn).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushIdRegisteredAndCountReachesTheBadges() throws Exception {
        SiteServer server = Host.setUp();
        ActMain first = start(true).get();
        // The wait covers both the server's set_gcm_id_new call and the id stored in
        // PreferenceUtil, since the checks that follow read both.
        Host.waitFor("the gcm id sent and stored", () -> !server.calls("set_gcm_id_new").isEmpty() && !PreferenceUtil.instance(first).regId().isEmpty());
        String gcm = PreferenceUtil.instance(first).regId();
        assertEquals(gcm, server.calls("set_gcm_id_new").get(0).get("gcm_id"));
        // set_gcm_id_new maps the id to the code of the serial sent with it, so it must be the
        // code init_app_info gave.
        assertEquals(server.deviceCode(Build.SERIAL), server.deviceOfGcm(gcm));
        // The server counts each push in its settings that the device has not read; three unread
        // give 3 here, and removing one below gives the 2 expected after the pause.
        assertEquals(3, Host.lastBadge());

        // the next start knows the id; leaving it asks the server's count for the badges
        ActivityController<ActMain> again = start(false);
        ViewGroup tabs = again.get().findViewById(R.id.scroll_addView);
        // The badge lives in the third tab's view, which exists only once all five tabs are built.
        Host.waitFor("the tabs", () -> tabs.getChildCount() == 5);
        server.site().getJSONArray("pushes").remove(0);
        again.pause();
        View badge = tabs.getChildAt(2).findViewById(R.id.badge_view);
        TextView count = tabs.getChildAt(2).findViewById(R.id.badge_cnt);
        Host.waitFor("the tab badge", () -> "2".equals(count.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The server finds the device by this GCM id and answers 0 for an unknown one, so the
        // stored id must be what was sent.
        assertEquals(gcm, server.calls("get_push_cnt").get(0).get("gcm_id"));
        assertEquals(2, Host.lastBadge());

        // a server that does not answer gives no count, and nothing waits on it
        server.stop();
        // With the server stopped the request fails; resuming and pausing asks again, and the
        // badge must drop to 0 rather than keep 2.
        again.resume().pause();
        Host.waitFor("the count of a failed request", () -> Host.lastBadge() == 0);
    }
}
