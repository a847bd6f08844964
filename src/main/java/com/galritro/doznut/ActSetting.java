package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

import com.belvatix.doznut.R;

/**
 * Settings screen. It stores itself in the static settingAct, until it is destroyed, so the
 * sub-screens it opens can call back into it to refresh their summary lines.
 */
public class ActSetting extends Activity {

  // 멤버 변수 : 외부 클래스 액티비티
  public static Activity settingAct = null;

  // 멤버 변수 : 번역
  private TextView[] setLangText = null;

  // 멤버 변수 : View
  private LinearLayout settingTitleNavigationBar = null;
  private ImageView settingTitleClose = null;
  private TextView settingAlarmAlarmPopupText = null;
  private TextView settingAlarmDoNotDisturbText = null;
  private SwitchCompat settingAlarmAlarmBtn = null;
  private SwitchCompat settingAlarmSoundBtn = null;
  private SwitchCompat settingAlarmVibrationBtn = null;
  private RelativeLayout settingAlarmPopupBtn = null;
  private RelativeLayout settingDoNotDisturbBtn = null;
  private TextView settingVersionExplainNowVersion = null;

  // 멤버 변수 : 클래스
  private ClsLang lang = null;
  private Context settingCon = null;
  private ClsDn dn = null;
  private ClsSetting setting = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 강제종료 후 상태가 복원되었을 때 예외처리
    if (savedInstanceState != null) {
      // A restored instance closes at once instead of rebuilding. Nothing below runs, so no layout
      // is set and no listeners are attached.
      finish();
    } else {
      setContentView(R.layout.act_setting);
      if(settingCon == null)settingCon = this;
      // This must be set before either sub-screen opens, because ActSettingAlarmPopup reads it in
      // its own onCreate.
      settingAct = this;
      if(lang == null) lang = new ClsLang(settingCon);
      if(dn == null) dn = new ClsDn(settingCon);
      if(setting == null) setting = new ClsSetting(settingCon);
      // This runs after setContentView, because every findViewById in these methods needs the
      // inflated layout.
      initSetting(); // 시작
    }
  }

  // 액티비티 종료 시 static 참조 해제
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (settingAct == this) settingAct = null;
  }

  // 액티비티 끝났을 때 애니메이션 설정
  @Override
  public void finish() {
    // Every close path goes through here, so the screen always leaves with the slide-down
    // animation.
    super.finish();
    // 아래로 사라짐
    overridePendingTransition(0, R.anim.anim_slide_out_bottom);
  }

  /**
   * 시작 메서드
   */
  private void initSetting() {
    setLang();   // 언어 설정 메서드
    setEvent();  // 이벤트 설정 메서드
  }

  /**
   * 이벤트 설정 메서드
   */
  private void setEvent(){

    // 타이틀 네비게이션 바
    if(settingTitleNavigationBar == null)settingTitleNavigationBar =
            (LinearLayout) findViewById(R.id.setting_title_navigation_bar);
    settingTitleNavigationBar.setBackgroundResource(R.color.pointColor);

    // 타이틀 닫기
    if(settingTitleClose == null)
      settingTitleClose = (ImageView) findViewById(R.id.setting_title_close);
    // 멀티 필터 적용
    settingTitleClose.getBackground().setColorFilter(new LightingColorFilter(
            Color.parseColor("#ffffff"),Color.parseColor("#ffffff")));
    // 클릭 이벤트
    settingTitleClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish(); // 액티비티 끝내기
      }
    });

    // 현재 버전 표시
    PackageInfo pi = null;
    try {
      // Flag 0 asks only for basic package data, which is all that versionName needs.
      pi = settingCon.getPackageManager().getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if(settingVersionExplainNowVersion == null)
      settingVersionExplainNowVersion = (TextView) findViewById(R.id.setting_version_explain_now_version);
    String version = pi.versionName;
    String nowVersion = lang.getLang("setting_version_explain_now_version");
    // The translated prefix and versionName are joined with no separator, so any spacing must come
    // from the translation.
    settingVersionExplainNowVersion.setText(nowVersion + version);

    // 푸시 알람 알림 버튼
    if(settingAlarmAlarmBtn == null)
      settingAlarmAlarmBtn = (SwitchCompat) findViewById(R.id.setting_alarm_alarm_btn);
    // 푸시 알람 버튼 토글
    settingAlarmAlarmBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setting.setPushAlarm(isChecked ? "Y" : "N");
      }
    });
    // 현재 값 가져오기
    Boolean isPushAlarm = setting.getPushAlarm();
    settingAlarmAlarmBtn.setChecked(isPushAlarm);

    // 푸시 알람 사운드 버튼
    if(settingAlarmSoundBtn == null)
      settingAlarmSoundBtn = (SwitchCompat) findViewById(R.id.setting_alarm_sound_btn);
    // 푸시 알람 사운드 버튼 토글
    settingAlarmSoundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setting.setPushSound(isChecked ? "Y" : "N");
      }
    });
    // 현재 값 가져오기
    Boolean isAlarmSound = setting.getPushSound();
    settingAlarmSoundBtn.setChecked(isAlarmSound);

    // 푸시 알람 진동 버튼
    if(settingAlarmVibrationBtn == null)
      settingAlarmVibrationBtn = (SwitchCompat) findViewById(R.id.setting_alarm_vibration_btn);
    // 푸시 알람 진동 버튼 토글
    settingAlarmVibrationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setting.setPushVibrate(isChecked ? "Y" : "N");
      }
    });
    // 현재 값 가져오기
    Boolean isAlarmVibration = setting.getPushVibrate();
    settingAlarmVibrationBtn.setChecked(isAlarmVibration);

    // 알람 팝업 설정 버튼
    if(settingAlarmPopupBtn == null)
      settingAlarmPopupBtn = (RelativeLayout) findViewById(R.id.setting_alarm_alarm_popup_btn);
    settingAlarmPopupBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The enter animation is set right after starting the sub-screen, so it slides in from the
        // right while this screen holds still.
        dn.moveActivity(settingAct, ActSettingAlarmPopup.class); // Act 이동
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold); // 애니메이션
      }
    });
    // 방해 금지 시간 설정
    if(settingDoNotDisturbBtn == null)
      settingDoNotDisturbBtn = (RelativeLayout) findViewById(R.id.setting_alarm_do_not_disturb_btn);
    settingDoNotDisturbBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dn.moveActivity(settingAct, ActSettingDoNotDisturb.class); // Act 이동
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold); // 애니메이션
      }
    });

    // 푸시 알람 팝업 표시 설정
    setAlarmAlarmPopup();
    // 방해 금지 시간 설정
    setDoNotDisturb();
  }

  /**
   * 푸시 알람 팝업 표시 설정 메서드
   */
  public void setAlarmAlarmPopup(){
    // 값 가져오기
    if(settingAlarmAlarmPopupText == null)
      settingAlarmAlarmPopupText = (TextView) findViewById(R.id.setting_alarm_alarm_popup_text);
    // The stored popup mode is itself a translation key, for example
    // "setting_alarm_alarm_popup_off", so it is shown through lang.
    String alarmPopupText = lang.getLang(setting.getPushAlarmPopup());
    settingAlarmAlarmPopupText.setText(alarmPopupText);
  }
  /**
   * When do-not-disturb is on, the text reads start AM/PM, space, start time, " ~ ", end AM/PM,
   * space, end time. When it is off, a translated "off" label is shown.
   */
  public void setDoNotDisturb(){
    // 값 가져오기
    if(settingAlarmDoNotDisturbText == null)
      settingAlarmDoNotDisturbText = (TextView)findViewById(R.id.setting_alarm_do_not_disturb_text);
    if(setting.getDoNotDisturb()){
      String startTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
      String startTime = setting.getDoNotDisturbStartTime();
      String endTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();
      String endTime = setting.getDoNotDisturbEndTime();
      String DoNotDisturbTimeText = startTimeAmPm + " " + startTime +
              " ~ " + endTimeAmPm + " " + endTime;
      settingAlarmDoNotDisturbText.setText(DoNotDisturbTimeText);
    }else{
      settingAlarmDoNotDisturbText.setText(lang.getLang("setting_alarm_do_not_disturb_set_off"));
    }
  }

  /**
   * 언어 설정 메서드
   */
  private void setLang(){
    // Each entry must be both a view id in act_setting and a translation key, because the same
    // string is used for both lookups.
    String[] langTextViewList = new String[]{"setting_title","setting_alarm_title",
            "setting_alarm_alarm","setting_alarm_sound","setting_alarm_vibration",
            "setting_alarm_alarm_popup","setting_alarm_do_not_disturb",
            "setting_version"};
    setLangText = new TextView[langTextViewList.length];
    for(int i=0; i<langTextViewList.length; i++){
      setLangText[i] =
              (TextView)findViewById(getResources().getIdentifier
                      (langTextViewList[i],"id",settingCon.getPackageName()));
      setLangText[i].setText(lang.getLang(langTextViewList[i]));
    }
  }

}
