/*
 * Builds a table of user-facing strings from Android string resources and caches it as JSON text
 * in a preference file. The constructor calls setLang(false), which fills the key list and, when
 * no cached text is present, looks up each key for the language stored in ClsSetting and saves the
 * result. getLang reads one entry from that table and rebuilds it first when the text is empty or
 * has fewer entries than the key list.
 */
package com.galritro.doznut;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ClsLang {

    /**
     * Name of the preference file; the JSON table is kept in it under the key "langData" as well.
     */
    private String sharedPre = "langData";

    private Context langCon = null;
    private JSONObject langData = null;
    /**
     * JSON text of the whole table; an empty string means no table is loaded and makes setLang or
     * getLang rebuild it.
     */
    private String data = "";
    /**
     * Set by setLang before any lookup; getLang compares its length with the parsed table to spot
     * a cache that lacks newer keys.
     */
    private String[] langArray = null;

    private ClsDn dn = null;
    private ClsSetting setting = null;

    public ClsLang(Context con){
        if(langCon==null){
            langCon=con;
        }
        if(dn==null){
            dn = new ClsDn(langCon);
        }
        setting = new ClsSetting(langCon);
        // Loading at construction means getLang normally finds data already set and only reparses
        // it.
        setLang(false);
    }

    public void setLang(Boolean reload){
        ClsPreferences pref = new ClsPreferences(langCon);
        // The stored copy is removed before it is read, so the read below gets whatever
        // ClsPreferences returns for a missing key.
        pref.delPreferences(langCon, sharedPre, "langData");
        // Passing true skips the cache entirely and forces the rebuild branch below.
        data = reload==true?"":pref.getPreferences(langCon,sharedPre,"langData","");
        // LANGUAGE CODE
        langArray = new String[]{
            "network_error",
            "network_status_check",
            "network_status_restart",
            "network_status_end",
            "back_finish_msg",
            "back_finish_msg_yes",
            "back_finish_msg_no",
            "acra_title",
            "acra_text",
            "acra_toast_text",
            "acra_comment_prompt",
            "acra_ok_toast",
            "dialog_cancle",
            "dialog_confirm",
            "push_offscreen_open",
            "push_offscreen_close",
            "push_notification_more",
            "push_notification_pull",
            "privacy_policy_confirm",
            "privacy_policy_cancle",
            "privacy_policy_confirm_msg",
            "privacy_policy_personal_text",
            "privacy_policy_personal_confirm_text",
            "privacy_policy_location_text",
            "privacy_policy_location_confirm_text",
            "setting_title",
            "setting_login_title",
            "setting_login_info",
            "setting_login_info_account",
            "setting_login_info_logout",
            "setting_login_info_login",
            "setting_login_info_modify",
            "setting_login_info_join",
            "setting_join_modify_join",
            "setting_join_modify_modify",
            "setting_join_modify_join_btn",
            "setting_join_modify_modify_btn",
            "setting_join_modify_modify_complete",
            "setting_login_info_change_account",
            "setting_login_info_error_msg",
            "setting_login_info_error_msg2",
            "setting_login_info_error_msg3",
            "setting_login_auto_login",
            "setting_alarm_title",
            "setting_alarm_alarm",
            "setting_alarm_sound",
            "setting_alarm_vibration",
            "setting_alarm_alarm_popup",
            "setting_alarm_alarm_popup_always_receive",
            "setting_alarm_alarm_popup_always_receive_explain",
            "setting_alarm_alarm_popup_onscreen_receive",
            "setting_alarm_alarm_popup_onscreen_receive_explain",
            "setting_alarm_alarm_popup_off",
            "setting_alarm_alarm_popup_off_explain",
            "setting_alarm_do_not_disturb",
            "setting_alarm_do_not_disturb_set_on",
            "setting_alarm_do_not_disturb_set_off",
            "setting_alarm_do_not_disturb_set_on_explain",
            "setting_alarm_do_not_disturb_set_start_time",
            "setting_alarm_do_not_disturb_set_end_time",
            "setting_version",
            "setting_version_explain",
            "setting_version_new_explain",
            "setting_version_explain_now_version",
            "custom_select_album_text",
            "custom_select_camera_text",
            "album_list_camera_roll",
            "album_list_sub_back",
            "max_upload_cnt",
            "toast_download",
            "socail_google_error",
            "permission_location",
            "permission_storage",
            "permission_camera",
            "notification_channel_name",
            "notification_channel_setting",
            "copy_url",
            "open_default_browser"};
        try {
            // The table is rebuilt only when no JSON text is held; otherwise the cached text is
            // kept as is.
            if("".contentEquals(data)){
                langData = new JSONObject();
                for(int i=0;i<langArray.length;i++){
                    // The first pass stores the device language upper-cased when no language is
                    // saved, so later passes and later calls reuse it.
                    if(setting.getLanguage()==null||setting.getLanguage().equals("")){
                        setting.setLanguage(dn.getLanguage().toUpperCase());
                    }
                    String getLang = "";
                    try{
                        // The resource name is the language code, an underscore and the key, with
                        // "KO" mapped to "KR"; for language "EN" and key "copy_url" it looks up
                        // "EN_copy_url".
                        getLang=langCon.getString(langCon.getResources().getIdentifier(((setting.getLanguage().equals("KO")==true)?"KR":setting.getLanguage())+"_"+langArray[i],"string",langCon.getPackageName()));
                    } catch (Exception e) {
                        // When the language-specific string is missing, the "KR_" string is used;
                        // a failure in this lookup is not caught here.
                        getLang=langCon.getString(langCon.getResources().getIdentifier("KR_"+langArray[i],"string",langCon.getPackageName()));
                        e.printStackTrace();
                    }
                    langData.put(langArray[i],getLang);
                }
                data = langData.toString();
                // The rebuilt table is written back under the same file and key that setLang
                // cleared above.
                pref.setPreferences(langCon,sharedPre,"langData",data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text for dataName from the cached table, or an empty string when the key is
     * absent, since getString throws JSONException and the catch leaves rtnLangData empty.
     */
    public String getLang(String dataName){
        String rtnLangData="";
        try {
            if("".contentEquals(data)){
                setLang(true);
            }
            // After a rebuild, data already holds the new JSON text, so this parse always reads
            // the current table.
            langData = new JSONObject(data);
            // A cached table with fewer entries than langArray is rebuilt, and setLang replaces
            // langData with the full table before the lookup below.
            if(langArray.length>langData.length()){
                setLang(true);
            }
            rtnLangData = langData.getString(dataName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rtnLangData;
    }
}
