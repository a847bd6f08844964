/*
 * Lets the user pick one of three alarm popup modes and saves the choice as a string key through
 * ClsSetting. onCreate runs setLang, which fills the labels, and then setEvent, which wires the
 * close button and the radio buttons and then checks the radio that matches the stored value. Each
 * choice is written back at once, and the summary line on the settings screen that opened this one
 * is refreshed through that screen's static reference.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

public class ActSettingAlarmPopup extends Activity implements CompoundButton.OnCheckedChangeListener{

  // 멤버 변수 : 번역
  private TextView[] setLangText = null;

  // 멤버 변수 : 클래스
  private ClsLang lang = null;
  private Context settingCon = null;
  private LinearLayout settingAlarmAlarmPopupNavigationBar = null;
  private ImageView settingAlarmAlarmPopupClose = null;
  private AppCompatRadioButton settingAlarmAlarmPopupAlwaysReceiveRadio = null;
  private AppCompatRadioButton settingAlarmAlarmPopupOnscreenReceiveRadio = null;
  private AppCompatRadioButton settingAlarmAlarmPopupOffRadio = null;
  private ActSetting settingAct = null;
  private ClsSetting setting = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A restored instance closes straight away, so none of the fields below are set and
    // initSetting never runs.
    if (savedInstanceState != null) {
      finish();
    } else {
      // This is the settings screen that opened this one; it is kept here so that each choice can
      // refresh its popup summary line.
      settingAct = (ActSetting) ActSetting.settingAct; // 설정 액티비티 클래스 가져오기
      setContentView(R.layout.act_setting_alarm_popup);
      if(settingCon == null)settingCon = this;
      if(lang == null) lang = new ClsLang(settingCon);
      if(setting == null) setting = new ClsSetting(settingCon);
      initSetting(); // 시작
    }
  }

  // 액티비티 끝났을 때 애니메이션 설정
  @Override
  public void finish() {
    // The restored-state path in onCreate also comes through here, so it gets the same slide-out
    // transition.
    super.finish();
    // 슬라이드되며 사라짐
    overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
  }

  /**
   * 시작 메서드
   */
  private void initSetting() {
    setLang();
    setEvent();
  }

  /**
   * 이벤트 설정 메서드
   */
  private void setEvent(){

    // 타이틀 네비게이션 바
    if(settingAlarmAlarmPopupNavigationBar == null)settingAlarmAlarmPopupNavigationBar =
            (LinearLayout) findViewById(R.id.setting_alarm_alarm_popup_navigation_bar);
    settingAlarmAlarmPopupNavigationBar.setBackgroundResource(R.color.pointColor);

    // 타이틀 닫기
    if(settingAlarmAlarmPopupClose == null)
      settingAlarmAlarmPopupClose = (ImageView)findViewById(R.id.setting_alarm_alarm_popup_close);
    // 멀티 필터 적용
    settingAlarmAlarmPopupClose.getBackground().setColorFilter(new LightingColorFilter(
            Color.parseColor("#ffffff"),Color.parseColor("#ffffff")));
    // 클릭 이벤트
    settingAlarmAlarmPopupClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish(); // 액티비티 끝내기
      }
    });

    // 항상 수신 선택버튼
    if(settingAlarmAlarmPopupAlwaysReceiveRadio == null)
      settingAlarmAlarmPopupAlwaysReceiveRadio = (AppCompatRadioButton)
              findViewById(R.id.setting_alarm_alarm_popup_always_receive_radio);
    // All three radios share this activity as their listener, so a single onCheckedChanged decides
    // the selection for the group.
    settingAlarmAlarmPopupAlwaysReceiveRadio.setOnCheckedChangeListener(this);
    // 화면이 켜져 있을 때 수신 선택버튼
    if(settingAlarmAlarmPopupOnscreenReceiveRadio == null)
      settingAlarmAlarmPopupOnscreenReceiveRadio = (AppCompatRadioButton)
              findViewById(R.id.setting_alarm_alarm_popup_onscreen_receive_radio);
    settingAlarmAlarmPopupOnscreenReceiveRadio.setOnCheckedChangeListener(this);
    // 수신 안함 선택버튼
    if(settingAlarmAlarmPopupOffRadio == null)
      settingAlarmAlarmPopupOffRadio = (AppCompatRadioButton)
              findViewById(R.id.setting_alarm_alarm_popup_off_radio);
    settingAlarmAlarmPopupOffRadio.setOnCheckedChangeListener(this);

    // 체크된 라디오버튼 체크처리 하기
    String checkRadio = setting.getPushAlarmPopup();
    // The stored value is matched against the three keys, and any other value leaves no radio
    // checked. The listeners are already attached at this point, so this setChecked(true) goes
    // through onCheckedChanged, which saves the same key again and refreshes the settings screen.
    if("setting_alarm_alarm_popup_always_receive".contentEquals(checkRadio)){
      settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(true);
    }else if("setting_alarm_alarm_popup_onscreen_receive".contentEquals(checkRadio)){
      settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(true);
    }else if("setting_alarm_alarm_popup_off".contentEquals(checkRadio)){
      settingAlarmAlarmPopupOffRadio.setChecked(true);
    }

  }

  /**
   * 라디오 버튼 클릭
   */
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // 모든 라디오 버튼 체크 해제
    settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(false);
    // Clearing all three buttons and then re-checking only the button that fired keeps exactly one
    // selection. The buttons are handled by hand here rather than by a radio group.
    settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(false);
    settingAlarmAlarmPopupOffRadio.setChecked(false);
    // 종류별 정의
    switch (buttonView.getId()){
      // 항상 수신
      case R.id.setting_alarm_alarm_popup_always_receive_radio:
        // An event with isChecked false, which is what the clearing calls above produce, clears
        // the buttons and saves nothing.
        if(isChecked) {
          // The saved string is also the lang key that ActSetting.setAlarmAlarmPopup looks up to
          // show the chosen mode's label.
          setting.setPushAlarmPopup("setting_alarm_alarm_popup_always_receive");
          settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(true); // 체크 하기
          settingAct.setAlarmAlarmPopup(); // 설정 화면 표시 갱신
        }
        break;
      // 화면이 켜져 있을 때 수신
      case R.id.setting_alarm_alarm_popup_onscreen_receive_radio:
        if(isChecked) {
          setting.setPushAlarmPopup("setting_alarm_alarm_popup_onscreen_receive");
          settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(true); // 체크 하기
          settingAct.setAlarmAlarmPopup(); // 설정 화면 표시 갱신
        }
        break;
      // 수신 안함
      case R.id.setting_alarm_alarm_popup_off_radio:
        if(isChecked) {
          setting.setPushAlarmPopup("setting_alarm_alarm_popup_off");
          settingAlarmAlarmPopupOffRadio.setChecked(true); // 체크 하기
          settingAct.setAlarmAlarmPopup(); // 설정 화면 표시 갱신
        }
        break;
    }
  }

  /**
   * 언어 설정 메서드
   */
  private void setLang(){
    // Each name is used twice: once as a view id name resolved with getIdentifier in the app
    // package, and once as the lang key for that view's text. For example,
    // "setting_alarm_alarm_popup_off" labels the view whose id has that name.
    String[] langTextViewList = new String[]{"setting_alarm_alarm_popup",
            "setting_alarm_alarm_popup_always_receive",
            "setting_alarm_alarm_popup_always_receive_explain",
            "setting_alarm_alarm_popup_onscreen_receive",
            "setting_alarm_alarm_popup_onscreen_receive_explain",
            "setting_alarm_alarm_popup_off","setting_alarm_alarm_popup_off_explain"};
    setLangText = new TextView[langTextViewList.length];
    for(int i=0; i<langTextViewList.length; i++){
      // If the layout has no id with a given name, getIdentifier returns 0, findViewById finds
      // nothing, and the setText on the next line fails.
      setLangText[i] =
              (TextView)findViewById(getResources().getIdentifier(langTextViewList[i],"id",settingCon.getPackageName()));
      setLangText[i].setText(lang.getLang(langTextViewList[i]));
    }
  }

}
