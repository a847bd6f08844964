/*
 * Stores app settings as strings in a preference file named "setting" through ClsPreferences, with
 * one setter and one getter per key. Yes/no options are saved as "Y" or "N", and their getters
 * return true only when the stored text is exactly "Y", using a fallback that differs per option.
 * Do-not-disturb times fall back to the current clock time when unset, and the hash key is kept in
 * a separate "appData" file. Other classes read these values: ClsLang uses the language and
 * CustomProgressDialog uses the brand colour.
 */
package com.galritro.doznut;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClsSetting {
    private Context settingCon = null;
    private ClsPreferences preferences = null;

    /**
     * Each instance opens its own ClsPreferences; there is no shared state except the files
     * themselves, so a value written by one instance is read by another through those files.
     */
    public ClsSetting(Context con){
        if(settingCon==null){
            settingCon=con;
        }
        if(preferences==null){
            preferences=new ClsPreferences(settingCon);
        }
    }

    public void setPrivacyPolicy(String isPrivacyPolicy){
        preferences.setPreferences(settingCon,"setting","isPrivacyPolicy",isPrivacyPolicy);
    }

    public Boolean getPrivacyPolicy(){
        // Returns false while the option is unset, because the fallback passed is "N"; only an
        // exact "Y" counts as accepted.
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","isPrivacyPolicy","N"))?true:false;
    }

    //	푸시/소리/진동/알람팝업/방해금지
    public void setPushAlarmPopup(String isAlarm){
        preferences.setPreferences(settingCon,"setting","isAlarmAlarmPopup",isAlarm);
    }

    public String getPushAlarmPopup(){
        // The fallback is a language key text rather than "Y" or "N"; the same string appears in
        // ClsLang's key list, so the stored value names the popup mode.
        return preferences.getPreferences(settingCon,"setting","isAlarmAlarmPopup","setting_alarm_alarm_popup_always_receive");
    }

    public void setPushAlarm(String isAlarm){
        preferences.setPreferences(settingCon,"setting","isAlarmAlarm",isAlarm);
    }

    public Boolean getPushAlarm(){
        // Alarm, sound and vibration fall back to "Y", so they count as on until they are
        // explicitly set to another value.
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","isAlarmAlarm","Y"))?true:false;
    }

    public void setPushSound(String isSound){
        preferences.setPreferences(settingCon,"setting","isAlarmSound",isSound);
    }

    public Boolean getPushSound(){
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","isAlarmSound","Y"))?true:false;
    }

    public void setPushVibrate(String isVibrate){
        preferences.setPreferences(settingCon,"setting","isAlarmVibration",isVibrate);
    }

    public Boolean getPushVibrate(){
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","isAlarmVibration","Y"))?true:false;
    }

    public void setDoNotDisturb(String isDoNotDisturb){
        preferences.setPreferences(settingCon,"setting","isDoNotDisturb",isDoNotDisturb);
    }

    public Boolean getDoNotDisturb(){
        // Do-not-disturb falls back to "N", so it is off until it is set to "Y".
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","isDoNotDisturb","N"))?true:false;
    }

    public void setDoNotDisturbStartTimeAmPm(String isDoNotDisturbStartTimeAmPm){
        preferences.setPreferences(settingCon,"setting","DoNotDisturbStartTimeAmPm",isDoNotDisturbStartTimeAmPm);
    }

    public void setDoNotDisturbEndTimeAmPm(String isDoNotDisturbEndTimeAmPm){
        preferences.setPreferences(settingCon,"setting","DoNotDisturbEndTimeAmPm",isDoNotDisturbEndTimeAmPm);
    }

    public String getDoNotDisturbStartTimeAmPm(){
        Date now = new Date();
        // The "a" pattern in the US English locale yields "AM" or "PM" whatever the device
        // language, so an unset value takes the half of the day in which it is read.
        SimpleDateFormat dateAmPm = new SimpleDateFormat("a", new Locale("en", "US"));
        String isAmPm = dateAmPm.format(now);
        // The current AM/PM is only the fallback; it is computed on every call and is not written
        // to the file.
        return preferences.getPreferences(settingCon,"setting","DoNotDisturbStartTimeAmPm",isAmPm);
    }

    public String getDoNotDisturbEndTimeAmPm(){
        Date now = new Date();
        SimpleDateFormat dateAmPm = new SimpleDateFormat("a", new Locale("en", "US"));
        String isAmPm = dateAmPm.format(now);
        return preferences.getPreferences(settingCon,"setting","DoNotDisturbEndTimeAmPm",isAmPm);
    }

    public void setDoNotDisturbStartTime(String isDoNotDisturbStartTime){
        preferences.setPreferences(settingCon,"setting","DoNotDisturbStartTime",isDoNotDisturbStartTime);
    }

    public void setDoNotDisturbEndTime(String isDoNotDisturbEndTime){
        preferences.setPreferences(settingCon,"setting","DoNotDisturbEndTime",isDoNotDisturbEndTime);
    }

    public String getDoNotDisturbStartTime(){
        Date now = new Date();
        // The 12-hour "hh:mm" text, read beside the AM/PM value, gives e.g. "02:05" at 2:05 pm.
        // An unset time reads as the current time each call and is not saved.
        SimpleDateFormat date = new SimpleDateFormat("hh:mm");
        String time = date.format(now);
        return preferences.getPreferences(settingCon,"setting","DoNotDisturbStartTime",time);
    }

    public String getDoNotDisturbEndTime(){
        Date now = new Date();
        // The end time follows the same current-time fallback as the start time and is not saved
        // either.
        SimpleDateFormat date = new SimpleDateFormat("hh:mm");
        String time = date.format(now);
        return preferences.getPreferences(settingCon,"setting","DoNotDisturbEndTime",time);
    }


    // 그 외
    public void setDeviceCode(String DeviceCode){
        preferences.setPreferences(settingCon,"setting","DeviceCode",DeviceCode);
    }

    public String getDeviceCode(){
        // Device code, id, album type, launch image URL, domain list and unit code all fall back
        // to an empty string when unset.
        return preferences.getPreferences(settingCon,"setting","DeviceCode","");
    }

    public void setId(String id){
        preferences.setPreferences(settingCon,"setting","id",id);
    }

    public String getId(){
        return preferences.getPreferences(settingCon,"setting","id","");
    }

    public void setLoginStatus(String LoginStatus){
        preferences.setPreferences(settingCon,"setting","LoginStatus",LoginStatus);
    }

    public Boolean getLoginStatus(){
        // Login status counts as logged in only for an exact "Y"; when unset it falls back to "N".
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","LoginStatus","N"))?true:false;
    }

    public void setAlbumType(String type){
        preferences.setPreferences(settingCon,"setting","albumType", type);
    }

    public String getAlbumType(){
        return preferences.getPreferences(settingCon,"setting","albumType","");
    }

    public void setLaunchImgUrl(String url){
        preferences.setPreferences(settingCon,"setting","launchImgUrl", url);
    }

    public String getLaunchImgUrl(){
        return preferences.getPreferences(settingCon,"setting","launchImgUrl","");
    }

    public void setNewVersionCode(String code){
        preferences.setPreferences(settingCon,"setting","newVersionCode", code);
    }

    public String getNewVersionCode(){
        // The fallback is the text "0", so a caller that parses it as a number gets zero before
        // any version code has been stored.
        return preferences.getPreferences(settingCon,"setting","newVersionCode","0");
    }

    public void setPersonalDomainList(String list){
        preferences.setPreferences(settingCon,"setting","personalDomainList", list);
    }

    public String getPersonalDomainList(){
        return preferences.getPreferences(settingCon,"setting","personalDomainList","");
    }

    public void setUseLogin(String isUseLogin){
        preferences.setPreferences(settingCon, "setting", "isUseLogin",isUseLogin);
    }

    public Boolean isUseLogin(){
        return ("Y").contentEquals(preferences.getPreferences(settingCon,"setting","isUseLogin","N"))?true:false;
    }

    public void setBrandColor(String brand_color) {
        // An empty colour is replaced by "#ffffff", because CustomProgressDialog passes the stored
        // text to Color.parseColor; null is not empty and is stored as given.
        if(!"".equals(brand_color)){
            preferences.setPreferences(settingCon, "setting", "brand_color", brand_color);
        }else{
            preferences.setPreferences(settingCon, "setting", "brand_color", "#ffffff");
        }
    }

    public String getBrandColor(){
        return preferences.getPreferences(settingCon,"setting","brand_color","#ffffff");
    }

    public void setUnitCode(String unit_code) {
        preferences.setPreferences(settingCon, "setting", "unit_code", unit_code);
    }

    public String getUnitCode(){
        return preferences.getPreferences(settingCon,"setting","unit_code","");
    }

    public void setLanguage(String language) {
        preferences.setPreferences(settingCon, "setting", "language", language);
    }

    public String getLanguage(){
        // ClsLang treats the empty fallback as unset and replaces it with the device language.
        return preferences.getPreferences(settingCon,"setting","language","");
    }

    public void setNativeHashKey(String hashKey){
        // Unlike the other keys, the hash key is kept in the "appData" file, not in "setting".
        preferences.setPreferences(settingCon,"appData","hashKey",hashKey);
    }

    public String getNativeHashKey(){
        return preferences.getPreferences(settingCon,"appData","hashKey","");
    }

    public void setUseBrandColorInStatusBar(String use_brand_color_in_status_bar) {
        preferences.setPreferences(settingCon, "setting", "use_brand_color_in_status_bar", use_brand_color_in_status_bar);
    }

    public String getUseBrandColorInStatusBar(){
        // This getter returns the raw "Y" or "N" text rather than a Boolean.
        return preferences.getPreferences(settingCon,"setting","use_brand_color_in_status_bar","N");
    }

    public void setCopyProtection(String copy_protection) {
        preferences.setPreferences(settingCon, "setting", "copy_protection", copy_protection);
    }

    public String getCopyProtection(){
        return preferences.getPreferences(settingCon,"setting","copy_protection","N");
    }
}
