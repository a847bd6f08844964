/*
 * Exercises the alarm settings screens: ActSetting, reached from a setting: link in the page, the
 * popup-mode and do-not-disturb screens it opens, and the do-not-disturb check in
 * GcmIntentService. Helpers open activities through Robolectric, follow a row click to the
 * activity it starts, and read stored values straight from the setting SharedPreferences. This
 * lets each assertion compare what a screen shows with what was saved, including the summary on
 * the ActSetting that is still open behind a child screen. Tests that depend on the time shift the
 * default time zone so the local clock reads a chosen time, and restore the original zone in a
 * finally block.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvatix.doznut.R;

import dalnevan.GcmIntentService;

import java.lang.reflect.Method;
import java.util.TimeZone;
import java.util.SimpleTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume, so its views and listeners are
        // ready when it returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Clicks a row of ActSetting and opens the screen it starts. */
    private static <T extends Activity> T openFrom(Activity from, int row, Class<T> cls) {
        from.findViewById(row).performClick();
        // The intent started by the click must target the expected class, and it is then used to
        // launch that class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static CompoundButton button(Activity act, int id) {
        return (CompoundButton) act.findViewById(id);
    }

    private static String pref(String key) {
        // Reads the preferences file named setting in private mode (0); null means the key was
        // never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", 0).getString(key, null);
    }

    @Test
    public void settingFromPageShowsVersionAndKeepsSwitches() {
        Host.setUp();
        ActMain main = Host.startMain().get();
        // The page's client intercepts a setting: URL and starts ActSetting.
        assertTrue(shadowOf(ActMain.mainWb).getWebViewClient().shouldOverrideUrlLoading(ActMain.mainWb, "setting://"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActSetting.class.getName(), intent.getComponent().getClassName());
        ActSetting set = open(ActSetting.class, intent);
        // On a fresh install the version row ends with the version name, the popup row reads
        // always receive and do-not-disturb reads off.
        assertTrue(text(set, R.id.setting_version_explain_now_version).endsWith("1.0.0"));
        assertEquals(new ClsLang(set).getLang("setting_alarm_alarm_popup_always_receive"), text(set, R.id.setting_alarm_alarm_popup_text));
        assertEquals(new ClsLang(set).getLang("setting_alarm_do_not_disturb_set_off"), text(set, R.id.setting_alarm_do_not_disturb_text));
        int[] ids = {R.id.setting_alarm_alarm_btn, R.id.setting_alarm_sound_btn, R.id.setting_alarm_vibration_btn};
        // All three switches start checked.
        for (int id : ids) assertTrue(button(set, id).isChecked());
        // Each click writes its switch's key at once, without a save step.
        button(set, ids[0]).performClick();
        button(set, ids[2]).performClick();
        assertEquals("N", pref("isAlarmAlarm"));
        assertEquals("N", pref("isAlarmVibration"));
        set.finish();
        // A new ActSetting reads the switches back from preferences: alarm and vibration off,
        // sound on.
        ActSetting again = open(ActSetting.class, new Intent());
        assertFalse(button(again, ids[0]).isChecked());
        assertTrue(button(again, ids[1]).isChecked());
        assertFalse(button(again, ids[2]).isChecked());
        button(again, ids[0]).performClick();
        assertEquals("Y", pref("isAlarmAlarm"));
    }

    @Test
    public void popupModeIsExclusiveStoredAndSummarised() {
        ActSetting set = open(ActSetting.class, new Intent());
        ActSettingAlarmPopup popup = openFrom(set, R.id.setting_alarm_alarm_popup_btn, ActSettingAlarmPopup.class);
        int[] radios = {R.id.setting_alarm_alarm_popup_always_receive_radio,
                R.id.setting_alarm_alarm_popup_onscreen_receive_radio, R.id.setting_alarm_alarm_popup_off_radio};
        String[] keys = {"setting_alarm_alarm_popup_always_receive",
                "setting_alarm_alarm_popup_onscreen_receive", "setting_alarm_alarm_popup_off"};
        // The order 1, 2, 0, 2 visits every mode and then returns to one picked earlier.
        for (int pick : new int[]{1, 2, 0, 2}) {
            button(popup, radios[pick]).performClick();
            // Only the picked radio stays checked, so the three act as one group.
            for (int i = 0; i < 3; i++) assertEquals(i == pick, button(popup, radios[i]).isChecked());
            // The stored value is the label key itself, and the open ActSetting summary shows that
            // key's ClsLang text.
            assertEquals(keys[pick], pref("isAlarmAlarmPopup"));
            assertEquals(new ClsLang(set).getLang(keys[pick]), text(set, R.id.setting_alarm_alarm_popup_text));
        }
        popup.finish();
        ActSettingAlarmPopup again = open(ActSettingAlarmPopup.class, new Intent());
        // When reopened, the screen restores the last pick, off.
        assertTrue(button(again, radios[2]).isChecked());
        assertFalse(button(again, radios[0]).isChecked());
    }

    private static void pickTime(Activity dnd, int row, int hour, int minute) {
        dnd.findViewById(row).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void doNotDisturbTimesArePickedStoredAndSummarised() {
        ActSetting set = open(ActSetting.class, new Intent());
        ActSettingDoNotDisturb dnd = openFrom(set, R.id.setting_alarm_do_not_disturb_btn, ActSettingDoNotDisturb.class);
        View times = dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time);
        // The time rows stay hidden until do-not-disturb is switched on.
        assertEquals(View.GONE, times.getVisibility());
        // The default zone is saved first because clockAt replaces it.
        TimeZone zone = TimeZone.getDefault();
        try {
            clockAt("15:20"); // times never picked read as now, on the 12-hour clock beside AM/PM
            button(dnd, R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();
            String summary = text(set, R.id.setting_alarm_do_not_disturb_text);
            // Only the tens digit of the minute is fixed, in case the real clock passes a minute
            // boundary during the test.
            assertTrue(summary, summary.matches("PM 03:2\\d ~ PM 03:2\\d"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(View.VISIBLE, times.getVisibility());
        assertEquals("Y", pref("isDoNotDisturb"));
        // 22:05 is shown as PM 10:05 and 7:30 as AM 07:30, each as a zero-padded 12-hour time, and
        // the four preferences hold the same markers and times.
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 22, 5);
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_btn, 7, 30);
        assertEquals("PM", text(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text));
        assertEquals("10:05", text(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_text));
        assertEquals("AM", text(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_am_pm_text));
        assertEquals("07:30", text(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_text));
        assertEquals("PM 10:05 AM 07:30", pref("DoNotDisturbStartTimeAmPm") + " " + pref("DoNotDisturbStartTime")
                + " " + pref("DoNotDisturbEndTimeAmPm") + " " + pref("DoNotDisturbEndTime"));
        assertEquals("PM 10:05 ~ AM 07:30", text(set, R.id.setting_alarm_do_not_disturb_text));
        pickTime(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 12, 30); // noon: PM, and PM adds 12 back
        // Hour 12 becomes 00 once PM is split off, so the summary reads PM 00:30.
        assertEquals("PM 00:30 ~ AM 07:30", text(set, R.id.setting_alarm_do_not_disturb_text));
        // Switching off hides the times, writes N and brings back the off label.
        button(dnd, R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();
        assertEquals(View.GONE, times.getVisibility());
        assertEquals("N", pref("isDoNotDisturb"));
        assertEquals(new ClsLang(set).getLang("setting_alarm_do_not_disturb_set_off"), text(set, R.id.setting_alarm_do_not_disturb_text));
    }

    /** Sets the local clock to now ("HH:mm") through the default time zone. */
    private static void clockAt(String now) {
        // Minutes since UTC midnight, from 0 to 1439.
        long utc = System.currentTimeMillis() % 86400000L / 60000L;
        String[] hm = now.split(":");
        // Target minutes minus UTC minutes, wrapped into -720..719. Example: for 15:20 (920) at
        // 06:00 UTC (360), (920 - 360 + 2160) % 1440 - 720 = 560, a zone at +9:20. The added 2160
        // keeps the dividend positive even at the lowest difference, -1439.
        long offset = (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) - utc + 1440 + 720) % 1440 - 720;
        // SimpleTimeZone takes the raw offset in milliseconds; the real clock's seconds are kept,
        // so the chosen time is matched to the minute.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000L), "test"));
    }

    /** Asks the service's do-not-disturb check with the local clock set to now. */
    private static boolean quietAt(GcmIntentService service, Method check, String now) throws Exception {
        clockAt(now);
        // The method is invoked reflectively, and its boolean result comes back boxed.
        return (Boolean) check.invoke(service);
    }

    @Test
    public void doNotDisturbWindowRule() throws Exception {
        // create runs the service's onCreate, so it can serve as the context for ClsSetting.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        // getDeclaredMethod with setAccessible reaches checkDoNotDisturbTime even though it is not
        // public.
        Method check = GcmIntentService.class.getDeclaredMethod("checkDoNotDisturbTime");
        check.setAccessible(true);
        ClsSetting setting = new ClsSetting(service);
        TimeZone zone = TimeZone.getDefault();
        try {
            setting.setDoNotDisturb("Y");
            setting.setDoNotDisturbStartTimeAmPm("PM");
            setting.setDoNotDisturbStartTime("01:00");
            setting.setDoNotDisturbEndTimeAmPm("PM");
            setting.setDoNotDisturbEndTime("03:00");
            // The window PM 01:00 to PM 03:00 means 13:00 to 15:00, with both ends included.
            for (String t : new String[]{"13:00", "14:10", "15:00"}) assertTrue(t, quietAt(service, check, t));
            // A minute past either end, and the same hour in the morning, are not quiet.
            for (String t : new String[]{"12:59", "15:01", "01:30"}) assertFalse(t, quietAt(service, check, t));
            // A start of PM 10:00 and an end of AM 07:00 cross midnight, so 22:00 through 07:00 is
            // quiet, both ends included.
            setting.setDoNotDisturbStartTime("10:00");
            setting.setDoNotDisturbEndTimeAmPm("AM");
            setting.setDoNotDisturbEndTime("07:00");
            for (String t : new String[]{"22:00", "23:30", "00:00", "06:59", "07:00"}) assertTrue(t, quietAt(service, check, t));
            for (String t : new String[]{"07:01", "12:00", "21:59"}) assertFalse(t, quietAt(service, check, t));
            // With do-not-disturb off, the check is false even inside the window.
            setting.setDoNotDisturb("N");
            assertFalse(quietAt(service, check, "23:30"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
