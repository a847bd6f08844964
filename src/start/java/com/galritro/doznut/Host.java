package com.galritro.doznut;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubhost.SiteServer;
import volley.DnVolleySingleton;

/**
 * The phone's part that Robolectric leaves out, set up as a phone would have it, for the start and
 * the tests: the site server stand-in, a network, the app's signing certificate, and a main looper
 * that is run while the app waits on its server.
 */
public final class Host {

    /** A self-signed certificate's bytes stand in for the app's signature (its key hash is sent). */
    static final byte[] CERTIFICATE = "doznut-test-certificate".getBytes();

    private Host() {
    }

    /**
     * Starts (or resets) the site server, connects Wi-Fi, mounts the external storage and signs
     * the app. FileProvider caches its folders, which Robolectric makes anew for each test.
     */
    public static SiteServer setUp() {
        SiteServer server = SiteServer.start();
        server.reset();
        // as in a fresh process: no Volley queue holding a request of an earlier test
        DnVolleySingleton queue = ReflectionHelpers.getStaticField(DnVolleySingleton.class, "instance");
        if (queue != null) {
            queue.getRequestQueue().stop();
            ReflectionHelpers.setStaticField(DnVolleySingleton.class, "instance", null);
        }
        setNetwork(true);
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return server;
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, connected, state);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** The count of the last icon badge the app broadcast (the launcher's badge), or -1. */
    public static int lastBadge() {
        int count = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed work on the main looper (the 2 s loading screen) run. */
    public static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Launches ActMain as the launcher does and waits until the main WebView has loaded the site.
     * The main WebView of an earlier launch in this JVM is let go first.
     */
    public static ActivityController<ActMain> startMain() {
        ActMain.mainWb = null;
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class).setup();
        waitFor("the site to load", () -> ActMain.mainWb != null && shadowOf(ActMain.mainWb).getLastLoadedUrl() != null);
        return controller;
    }
}
