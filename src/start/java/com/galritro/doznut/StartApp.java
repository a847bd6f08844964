/*
 * Prints a snapshot of the app once start-up has settled. Host.setUp prepares the server, the
 * network and the signature, and startMain launches ActMain and waits for the site to load.
 * passTime then lets the loading screen finish. After that the test prints the settings, the
 * visible views, the latest dialog and toast, and how often each server action was called, then
 * stops the server.
 */
package com.galritro.doznut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.SiteServer;

/**
 * The start: runs the app under Robolectric (its host) against the site server stand-in, and
 * prints what it shows once start-up has finished. Run by the README's start command; its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SiteServer server = Host.setUp();
        ActMain main = Host.startMain().get();
        // 2500 ms lets the 2 s delayed loading screen run through, with margin.
        Host.passTime(2500);

        ClsSetting setting = new ClsSetting(main);
        System.out.println("== the app after start-up ==");
        System.out.println("main WebView URL : " + shadowOf(ActMain.mainWb).getLastLoadedUrl());
        System.out.println("site domain      : " + new ClsDn(main).getSiteDomain());
        System.out.println("brand colour     : " + setting.getBrandColor());
        System.out.println("unit code        : " + setting.getUnitCode());
        System.out.println("device code      : " + setting.getDeviceCode());
        System.out.println("language         : " + setting.getLanguage());
        // Counts the tab views only when Include_Tabbar.include_Tabbar was set; otherwise it
        // prints 0 without looking up the scroll view.
        System.out.println("tab bar tabs     : " + (Include_Tabbar.include_Tabbar == null ? 0 : ((android.view.ViewGroup) main.findViewById(com.belvatix.doznut.R.id.scroll_addView)).getChildCount()));
        System.out.println("privacy panel    : " + (main.findViewById(com.belvatix.doznut.R.id.privacyPolicy).getVisibility() == android.view.View.VISIBLE ? "showing" : "hidden"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog           : " + (dialog != null && dialog.isShowing() ? "showing" : "none"));
        Toast toast = ShadowToast.getLatestToast();
        System.out.println("toast            : " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()));
        // The counts hold only the calls made since setUp reset the server, so they are this
        // start-up's calls alone.
        System.out.println("server calls     : init_app_info " + server.calls("init_app_info").size() + ", get_site_domain " + server.calls("get_site_domain").size() + ", set_hash_key " + server.calls("set_hash_key").size());
        server.stop();
    }
}
