/*
 * Robolectric tests of receiving and opening a push. Each test begins from startApp, which runs
 * ActMain once and waits until the server maps this device's GCM id. push() sends a GCM broadcast
 * whose message the server builds from a push in its settings, checks that the receiver enqueued
 * GcmIntentService's job, then runs that job's work on its own thread and returns the single
 * notification it posted. Between pushes the tests change ClsSetting switches, screen state or
 * server availability, or tap the notification through open() and follow the intent into a running
 * or a new ActMain. The server keeps receipts and read marks per device code, which the tests look
 * up with the code stored in setting.
 */
package dalnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.galritro.doznut.ActMain;
import com.galritro.doznut.ClsSetting;
import com.galritro.doznut.Host;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubhost.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private SiteServer server;
    /**
     * Kept so one test can hand the opened intent to this running activity and another can destroy
     * it before a new one starts.
     */
    private ActivityController<ActMain> main;
    private Application app;
    private ClsSetting setting;
    private String device;

    /** The app has run once, as on a phone that receives pushes: codes stored, GCM id on the server. */
    @Before
    public void startApp() {
        // JobIntentService keeps each class's enqueuer (and an earlier test's JobScheduler) in a static map
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        server = Host.setUp();
        main = Host.startMain();
        app = RuntimeEnvironment.getApplication();
        setting = new ClsSetting(app);
        device = setting.getDeviceCode();
        // deviceOfGcm gives null until set_gcm_id_new has mapped the id, so no test sends a push
        // before registration has reached the server.
        Host.waitFor("the GCM id on the server", () -> server.deviceOfGcm(new GcmMethod(app).getRegistrationId()) != null);
    }

    /**
     * GCM's broadcast reaches the receiver, which enqueues the job; the job's work is then run off
     * the main thread as JobIntentService does (Robolectric's JobScheduler only records the job).
     * Returns the notification posted, or null.
     */
    private Notification push(String idx) {
        // A fresh service object for each push, unless the caller passes one to reuse across
        // pushes.
        return push(idx, Robolectric.buildService(GcmIntentService.class).create().get());
    }

    private Notification push(String idx, GcmIntentService service) {
        // The message extra is the JSON the server builds from the site's push with this idx:
        // push_idx, title, body, img and url.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", server.gcmMessage(idx));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(gcm);
        Host.waitFor("the job enqueued", () -> !jobs.getAllPendingJobs().isEmpty());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(GcmIntentService.JOB_ID, job.getId());
        assertEquals(GcmIntentService.class.getName(), job.getService().getClassName());
        // Cancelled so the pending list is empty again and the next call's get(0) is that push's
        // own job, not a leftover.
        jobs.cancelAll();
        Throwable[] failed = new Throwable[1];
        // An exception thrown on this thread would otherwise end with it unseen; the handler keeps
        // it and it is rethrown below as this push's failure.
        Thread work = new Thread(() -> service.onHandleWork(gcm));
        work.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        work.start();
        Host.waitFor("push " + idx + " handled", () -> !work.isAlive());
        if (failed[0] != null) {
            throw new AssertionError("push " + idx, failed[0]);
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // A push may post at most one notification; cancelling all afterwards keeps the next
        // push's list to its own.
        assertTrue(posted.size() <= 1);
        nm.cancelAll();
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** Taps the notification: its content intent starts ActMain. */
    private Intent open(Notification n) throws Exception {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void pushReceivedIsMarkedAndPostedWithPicture() {
        Notification n = push("101");
        // The server marks a push received only through update_receive_push, so this proves the
        // app reported the receipt.
        assertTrue(server.pushesReceived(device).contains("101"));
        // The badge must equal the server's unread count for this device.
        assertEquals(server.pushCount(device), Host.lastBadge());
        assertEquals("봄 신상품 입고", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("새로 들어온 봄 상품을 만나보세요.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    // Alarm off, do-not-disturb and an already received push post nothing
    @Test
    public void pushSkippedWhenAlarmOffInDoNotDisturbOrAlreadyReceived() {
        setting.setPushAlarm("N");
        assertNull(push("102"));
        setting.setPushAlarm("Y");
        setting.setDoNotDisturb("Y");
        setting.setDoNotDisturbStartTimeAmPm("AM");
        // Do-not-disturb from 00:00 AM to 11:59 PM spans the day from midnight to 23:59, so the
        // push falls inside the quiet window.
        setting.setDoNotDisturbStartTime("00:00");
        setting.setDoNotDisturbEndTimeAmPm("PM");
        setting.setDoNotDisturbEndTime("11:59");
        assertNull(push("102"));
        // Neither skipped push was reported as received, so both skips come before the receipt
        // call.
        assertEquals(0, server.calls("update_receive_push").size());
        setting.setDoNotDisturb("N");
        Notification n = push("102");
        assertEquals("3+", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Delivered again, 102 is dropped because the server now reports it received.
        assertNull(push("102"));
        // Only the one posted delivery of 102 reported a receipt.
        assertEquals(1, server.calls("update_receive_push").size());
    }

    // The popup mode decides whether a push is posted with the screen off
    @Test
    public void popupModeDecidesPostingWithScreenOff() {
        // With the screen off and the default popup mode, the push is posted and the wake lock it
        // took must still be held.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertNotNull(push("101"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Popups only with the screen on: nothing is posted while it is off; then with popups off,
        // nothing is posted even with the screen on.
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_onscreen_receive");
        assertNull(push("102"));
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_off");
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        assertNull(push("103"));
    }

    // One service object handles pushes in turn with the screen off, each with its own picture
    @Test
    public void oneServiceHandlesPushesInTurnWithTheScreenOff() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        assertNotNull(push("101", service).extras.getParcelable(Notification.EXTRA_PICTURE));
        // The same service object must not carry 101's picture onto 102's notification.
        assertNull(push("102", service).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    // A server that does not answer the receipt check does not hold the push back
    @Test
    public void pushIsPostedWhenTheServerDoesNotAnswer() {
        // With the server stopped the receipt check gets no answer, and the push must still be
        // posted.
        server.stop();
        assertNotNull(push("102"));
    }

    // The running ActMain opens the push's site page
    @Test
    public void pushOpenedMarksReadAndOpensSitePage() throws Exception {
        Intent opened = open(push("101"));
        // Delivered to the activity already running, as a tap reaching an open app would be.
        main.newIntent(opened);
        // Marking 101 read leaves two of the three pushes unread, and the badge follows the
        // server's count to 2.
        Host.waitFor("the badge to drop", () -> Host.lastBadge() == 2);
        assertEquals(Set.of("101"), server.pushesRead(device));
        assertEquals("http://www.site-test.example/Shop?Cate=Spring&from=Push", shadowOf(ActMain.mainWb).getLastLoadedUrl());
    }

    // A new ActMain opens another domain's URL outside
    @Test
    public void pushOpenedInNewMainOpensOtherDomainOutside() throws Exception {
        Intent opened = open(push("103"));
        // The first activity is torn down so the intent starts a new ActMain, as a tap does when
        // the app is closed.
        main.pause().stop().destroy();
        Robolectric.buildActivity(ActMain.class, opened).setup();
        Host.waitFor("the read mark", () -> server.pushesRead(device).contains("103"));
        // Push 103 points at a domain other than the site's, so it must leave the app as an
        // ACTION_VIEW instead of loading in the web view.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.partner-test.example/event", view.getDataString());
    }
}
