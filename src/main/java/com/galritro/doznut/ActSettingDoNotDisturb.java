/*
 * Lets the user turn do-not-disturb on or off and pick its start and end times, saving every
 * change through ClsSetting and then calling setDoNotDisturb on the ActSetting instance read from
 * ActSetting's static field so that screen refreshes. onCreate inflates the layout and creates the
 * helpers, then runs setLang before setEvent. Each time is kept as two strings: an "AM"/"PM"
 * marker and "hh:mm" text whose PM hours have 12 subtracted. The row click handlers turn that text
 * back into a 24-hour value for TimePickerDialog, and the one shared timeListener uses the
 * isStartOrEnd field to decide which pair to update.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvatix.doznut.R;

public class ActSettingDoNotDisturb extends Activity {

    //기본 변수선언
    private TextView[] setLangText = null;                //언어 TextView객체들
    private LinearLayout setting_login_info_btn = null;        // 로그인 정보 수정 버튼
    private ClsLang lang = null;                //ClsLang 언어객체
    private Context settingCon = null;                //Context
    private ClsDn dn = null;                //ClsDn DB객체

    private RelativeLayout settingAlarmDoNotDisturbSetStartTimeBtn = null;                // DND 시작시간 변경버튼
    private RelativeLayout settingAlarmDoNotDisturbSetEndTimeBtn = null;                // DND 종료시간 변경버튼

    /* View 선언*/
    private LinearLayout settingAlarmDoNotDisturbSettingTime = null;
    private LinearLayout settingAlarmDoNotDisturbNavigationBar = null;
    private ImageView settingAlarmDoNotDisturbClose = null;
    private SwitchCompat settingAlarmDoNotDisturbSetOnSwitch = null;
    private TextView settingAlarmDoNotDisturbSetStartAmPmTimeText = null;
    private TextView settingAlarmDoNotDisturbSetStartTimeText = null;
    private TextView settingAlarmDoNotDisturbSetEndAmPmTimeText = null;
    private TextView settingAlarmDoNotDisturbSetEndTimeText = null;

    /**
     * Holds "start" or "end" from the last showTimePickerDialog call; timeListener reads it
     * because both rows share one listener.
     */
    private String isStartOrEnd = "";        // 시작시간, 종료시간 시간설정 구분

    // 시간설정 Dialog 객체 선언
    private TimePickerDialog dialog = null;

    /**
     * Taken from ActSetting's static field in onCreate; both the switch listener and the time
     * listener call setDoNotDisturb on it, so ActSetting must have set that field before this
     * screen opens.
     */
    private ActSetting settingAct = null;        // 메인 Act

    private ClsSetting setting = null;        // 환경설정 쉐어드

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating this screen, so it closes instead of
        // rebuilding the helpers and the reference to ActSetting.
        if (savedInstanceState != null) {
            // Android Assertion Retore Activity State
            finish();
        } else {
            // Draw XML Activity
            setContentView(R.layout.act_setting_do_not_disturb);

            if (this.settingCon == null) this.settingCon = this;
            // Each helper is created only when its field is still null.
            if (lang == null) lang = new ClsLang(settingCon);
            if (dn == null) dn = new ClsDn(settingCon);

            settingAct = (ActSetting) ActSetting.settingAct;

            setting = new ClsSetting(settingCon);

            // 기본 언어, Event Listener 세팅
            initSetting();
        }
    }

    /* ############################### Activity Life Cycle 관련 ############################### */

    @Override
    public void finish() {
        // Android Assertion Finish Activity
        super.finish();

        // Run Animation
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
    }


    /* ############################### 기본 언어, Event Listener 세팅 부분 ############################### */

    private void initSetting() {
        // 기본언어 셋팅
        this.setLang();

        // Event Listener 세팅
        this.setEvent();
    }

    /**************** Event Listener ****************/
    private void setEvent() {
        if (settingAlarmDoNotDisturbNavigationBar == null)
            settingAlarmDoNotDisturbNavigationBar = (LinearLayout) findViewById(R.id.setting_alarm_do_not_disturb_navigation_bar);
        settingAlarmDoNotDisturbNavigationBar.setBackgroundResource(R.color.pointColor);

        if (settingAlarmDoNotDisturbClose == null)
            settingAlarmDoNotDisturbClose = (ImageView) findViewById(R.id.setting_alarm_do_not_disturb_close);
        // Tints the close icon background white: the filter keeps each channel and adds full
        // white, which saturates every colour.
        settingAlarmDoNotDisturbClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        settingAlarmDoNotDisturbClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing also plays the slide-out animation set in the overridden finish.
                finish();
            }
        });

        // These four text views are both the display and the source of the stored times, since the
        // row click handlers parse them back.
        if (settingAlarmDoNotDisturbSetStartAmPmTimeText == null)
            settingAlarmDoNotDisturbSetStartAmPmTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text);
        if (settingAlarmDoNotDisturbSetStartTimeText == null)
            settingAlarmDoNotDisturbSetStartTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_text);
        if (settingAlarmDoNotDisturbSetEndAmPmTimeText == null)
            settingAlarmDoNotDisturbSetEndAmPmTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_am_pm_text);
        if (settingAlarmDoNotDisturbSetEndTimeText == null)
            settingAlarmDoNotDisturbSetEndTimeText = (TextView) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_text);
        if (settingAlarmDoNotDisturbSettingTime == null)
            settingAlarmDoNotDisturbSettingTime = (LinearLayout) findViewById(R.id.setting_alarm_do_not_disturb_setting_time);

        // 방해금지모드 설정 Switch Btn Event Listener
        if (settingAlarmDoNotDisturbSetOnSwitch == null)
            settingAlarmDoNotDisturbSetOnSwitch = (SwitchCompat) findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch);
        // Registered before setChecked below, so restoring a stored "on" state runs this listener
        // too, filling the time rows and saving the value again; setChecked fires it only when the
        // state actually changes.
        settingAlarmDoNotDisturbSetOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 설정값 보여주기
                    settingAlarmDoNotDisturbSettingTime.setVisibility(View.VISIBLE);
                    // Time rows are refreshed from the stored settings each time the switch turns
                    // on, not kept from the previous showing.
                    String startTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
                    String startTime = setting.getDoNotDisturbStartTime();
                    String endTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();
                    String endTime = setting.getDoNotDisturbEndTime();
                    settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(startTimeAmPm);
                    settingAlarmDoNotDisturbSetStartTimeText.setText(startTime);
                    settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(endTimeAmPm);
                    settingAlarmDoNotDisturbSetEndTimeText.setText(endTime);
                } else {
                    // 안 보이기
                    settingAlarmDoNotDisturbSettingTime.setVisibility(View.GONE);
                }
                // Persisted as "Y" or "N" in both directions, then ActSetting is told so it can
                // refresh its own view of the setting.
                setting.setDoNotDisturb((isChecked) ? "Y" : "N");
                settingAct.setDoNotDisturb();
            }
        });

        // The Boolean from ClsSetting is unboxed by setChecked, so a null value would throw here.
        Boolean isCheck = setting.getDoNotDisturb();
        settingAlarmDoNotDisturbSetOnSwitch.setChecked(isCheck);

        // The rows are looked up on every setEvent call, unlike the views above, which are cached
        // only when null.
        settingAlarmDoNotDisturbSetStartTimeBtn = (RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_btn);
        settingAlarmDoNotDisturbSetStartTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects "hh:mm" text; any other form throws on the split index or the number
                // parse.
                String value = settingAlarmDoNotDisturbSetStartTimeText.getText().toString();
                String[] time = value.split(":");
                String startampm = settingAlarmDoNotDisturbSetStartAmPmTimeText.getText().toString();
                int hour = Integer.valueOf(time[0]);
                // Converts back to 24-hour for the picker: "03:05" PM gives 15, and "00:30" PM
                // gives 12, matching how timeListener stored them.
                if (startampm.equals("PM")) {
                    hour = hour + 12;
                }

                int minute = Integer.valueOf(time[1]);
                // 시간설정 Dialog 실행
                showTimePickerDialog("start", hour, minute);
            }
        });
        settingAlarmDoNotDisturbSetEndTimeBtn = (RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn);
        settingAlarmDoNotDisturbSetEndTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parsing as the start row, reading the end texts instead.
                String value = settingAlarmDoNotDisturbSetEndTimeText.getText().toString();
                String[] time = value.split(":");
                String endampm = settingAlarmDoNotDisturbSetEndAmPmTimeText.getText().toString();
                int hour = Integer.valueOf(time[0]);
                if (endampm.equals("PM")) {
                    hour = hour + 12;
                }
                int minute = Integer.valueOf(time[1]);
                // 시간설정 Dialog 실행
                showTimePickerDialog("end", hour, minute);
            }
        });
    }

    /**
     * @param isStartOrEnd : 시작시간, 종료시간 시간설정 구분
     * @param hour         : 시간설정 Dialog 를 열기위한 정보
     * @param minute       : 시간설정 Dialog 를 열기위한 정보
     */
    // 시간설정 Dialog 실행
    private void showTimePickerDialog(final String isStartOrEnd, int hour, int minute) {
        // Saved in the field because timeListener is created once and has no other way to know
        // which row opened the dialog.
        this.isStartOrEnd = isStartOrEnd;
        // The false argument shows the picker in 12-hour mode; hour must be 0-23, as produced by
        // the row handlers.
        dialog = new TimePickerDialog(this, timeListener, hour, minute, false);
        dialog.show();
    }

    // 시간설정 Listener
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int _hour, int _minute) {
            String isAmPm = "AM";
            // Hours from 12 on become PM minus 12. For example, 15:05 becomes "03" PM and 12:30
            // becomes "00" PM, which the readers turn back into 12:30 by adding 12.
            if (_hour >= 12) {
                isAmPm = "PM";
                _hour = _hour - 12;
            }

            // Pads to two digits, so 9:05 becomes "09:05" and the row handlers can split it back
            // with a fixed format.
            String hour = String.valueOf(_hour);
            if (_hour < 10) hour = "0" + String.valueOf(_hour);

            String minute = String.valueOf(_minute);
            if (_minute < 10) minute = "0" + String.valueOf(_minute);


            String time = hour + ":" + minute;

            // Only "start" or "end" updates a row; each branch updates the text views and the
            // stored values together so they stay equal.
            if ("start".contentEquals(isStartOrEnd)) {
                settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(isAmPm);
                settingAlarmDoNotDisturbSetStartTimeText.setText(time);
                setting.setDoNotDisturbStartTimeAmPm(isAmPm);
                setting.setDoNotDisturbStartTime(time);
            } else if ("end".contentEquals(isStartOrEnd)) {
                settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(isAmPm);
                settingAlarmDoNotDisturbSetEndTimeText.setText(time);
                setting.setDoNotDisturbEndTimeAmPm(isAmPm);
                setting.setDoNotDisturbEndTime(time);
            }
            // 메인에서 다시 값 초기화
            settingAct.setDoNotDisturb();
        }
    };

    /**
     * void
     * 기본 언어 설정
     */
    private void setLang() {
        // 기본언어 설정할 View ID 값들 (String)
        String[] langTextViewList = {
                "setting_alarm_do_not_disturb",
                "setting_alarm_do_not_disturb_set_on",
                "setting_alarm_do_not_disturb_set_on_explain",
                "setting_alarm_do_not_disturb_set_start_time",
                "setting_alarm_do_not_disturb_set_end_time"
        };

        // Each name serves both as a view id looked up by getIdentifier and as the ClsLang key for
        // its text, so a name must exist in the layout and in the language data alike; the array
        // keeps the views after the loop.
        setLangText = new TextView[langTextViewList.length];
        for (int i = 0; i < langTextViewList.length; i++) {
            setLangText[i] = (TextView) findViewById(getResources().getIdentifier(langTextViewList[i], "id", settingCon.getPackageName()));
            setLangText[i].setText(lang.getLang(langTextViewList[i]));
        }
    }
}
