/*
 * Talks to the server API over HTTP and applies the JSON replies to settings, views and the main
 * activity. Most request methods build a form map from the site code and values read from
 * ClsSetting (unit code, device code) plus a fresh security code from ClsDn. They post it to a
 * path under the API base URL on the shared Volley queue and act on the reply in listeners.
 * Startup is chained: initAppInfo stores the unit code, device code and display settings, then
 * calls setSiteDomain, which stores the site domain and calls the main activity's initMainStep2.
 * checkReceiveAlarm, getPushCnt and imgDownload block on a RequestFuture and return the result
 * instead. The AsyncTask upload classes post multipart image uploads with Apache HttpClient, and
 * the launch-image methods keep one cached image file per site code in the cache folder.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.belvatix.doznut.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import volley.DnVolleyRequest;
import volley.DnVolleySingleton;
import volley.DoVolleyErrorListener;

/**
 * An instance works through the Context it was built with. The site-domain error path and the
 * cached launch-image path cast that Context to Activity, so build it from an Activity wherever
 * those paths can run.
 */
public class ClsDnApi {

    /**
     * The Context given to the constructor; all resources, toasts and helper objects in this class
     * come from it.
     */
    private Context dnApiCon = null;
    /**
     * ClsDn supplies logging, security codes, device and package details, the cache folder, the
     * site domain and the icon badge update used throughout the requests below.
     */
    private ClsDn dn = null;
    /**
     * Base URL read from ClsDn in the constructor; each endpoint path such as
     * /android/get_new_version.cm is appended to it directly.
     */
    private String ApiUrl = "";
    /**
     * Settings store shared by the requests: initAppInfo writes the unit code, device code and
     * display options into it, and later requests read the unit and device codes back from it.
     */
    private ClsSetting setting = null;
    private String deviceCode = "";
    private String userId = "";
    private String userPwd = "";
    /**
     * The main activity taken from the static ActMain.mainAct once, at construction. Listeners
     * keep using this captured reference even if mainAct later points to another instance.
     */
    private ActMain main = null;
    /**
     * Shared ClsImageUtil used by the single and multiple post-image upload tasks to copy images
     * before upload; the profile upload task builds its own.
     */
    private ClsImageUtil imageUtil = null;
    /**
     * Used by initAppInfo to reload language data when the server language differs; the error
     * listeners build their own ClsLang when they need a message.
     */
    private ClsLang lang = null;

    /**
     * The fields start out null or empty, so on a new instance every check passes and each helper
     * is built from the given Context. ClsDn has to exist before the API URL is read, because the
     * URL comes from it.
     */
    public ClsDnApi(Context c){

        if( dnApiCon == null ) {
            dnApiCon = c;
        }

        if( dn == null ) {
            dn = new ClsDn(dnApiCon);
        }

        if( "".contentEquals(ApiUrl) ) {
            ApiUrl = dn.getApiUrl();
        }
        if( imageUtil == null ) {
            imageUtil = new ClsImageUtil(dnApiCon);
        }

        if( setting == null ) {
            setting = new ClsSetting(dnApiCon);
        }
        if( lang == null ) {
            lang = new ClsLang(dnApiCon);
        }
        main = (ActMain) ActMain.mainAct;
    }


    /**
     * Second startup request, called from the end of initAppInfo's success path. The reply's two
     * keys are handled independently: a non-null site_domain is saved and the main activity moves
     * on, and a non-null domain_list is saved on its own. A reply with only domain_list stores the
     * list but never calls initMainStep2.
     */
    public void setSiteDomain(){

        dn.dnLog("d","start");

        final String url = ApiUrl + "/android/get_site_domain.cm";

        // A new security code is created for each request and sent as s_code alongside the site
        // and unit codes.
        String securityCode = dn.createSecurityCode();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("site_code", dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode());
        postData.put("s_code", securityCode);

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                        try {
                            dn.dnLog("e", result.toString());

                            if (result.length() > 0) {
                                if( !result.isNull("site_domain") ) {
                                    ClsPreferences preferences = new ClsPreferences(dnApiCon);
                                    // The domain is written to the appData preferences before
                                    // initMainStep2 runs, so the next startup step can already
                                    // read it.
                                    preferences.setPreferences( dnApiCon, "appData", "siteDomain", result.getString("site_domain") );

                                    main.initMainStep2();
                                }
                            }

                            if (result.length() > 0) {
                                if( !result.isNull("domain_list") ) {
                                    JSONArray domain_list = result.getJSONArray("domain_list");

                                    dn.dnLog("d", domain_list.toString());

                                    // The list is stored as the JSON array's text, not as separate
                                    // entries.
                                    setting.setPersonalDomainList( domain_list.toString() );
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // The endpoint URL is attached to the error as a suppressed Throwable
                        // before the base DoVolleyErrorListener receives it, so the error it
                        // handles names the request that failed. The same pattern appears in each
                        // error listener below.
                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("d", error.toString());

                        // Only a successful reply calls initMainStep2, so on failure startup
                        // cannot advance. The user sees the network-error message and the Context
                        // activity is finished.
                        ClsLang lang = new ClsLang(dnApiCon);
                        ClsDn.showToast(dnApiCon, lang.getLang("network_error"));
                        ((Activity)dnApiCon).finish();
                    }
                }
        );
        // Adding to the queue returns at once; the listeners above run later when the reply or
        // error is delivered.
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * Asks the server for the latest version code and stores it in ClsSetting as a string. An
     * empty reply, a missing key or a JSON null leaves the stored value unchanged, and failures
     * are only logged.
     */
    public void getNewVersion(){

        dn.dnLog("d","start");

        final String url = ApiUrl + "/android/get_new_version.cm";

        String securityCode = dn.createSecurityCode();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("site_code", dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode());
        postData.put("s_code", securityCode);

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                        try {
                            if (result.length() > 0) {
                                if( !result.isNull("new_version_code") ) {
                                    setting.setNewVersionCode(result.getString("new_version_code") );
                                }
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("d", error.toString());
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * Marks one push as read and returns the URL to open for it. The return value comes straight
     * from checkPersonalDomain on pushMsgUrl and does not wait for the request. The badge count is
     * updated later, when the reply arrives. The index is read from the key push_Idx, with a
     * capital I, and sent as push_idx.
     */
    public String pushRead(final HashMap<String, String> pushData){

        final String url = ApiUrl + "/android/set_push_read.cm";

        HashMap<String, String> postData = new HashMap<>();
        postData.put("site_code", dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode());
        postData.put("device_code", setting.getDeviceCode());
        postData.put("push_idx", pushData.get("push_Idx") );

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject JsonResponse) {

                        try {
                            // getInt throws when push_cnt is missing or not numeric. The exception
                            // is caught, so such a reply leaves the alarm badge as it was.
                            dn.updateIconBadge("alarm", dnApiCon, JsonResponse.getInt("push_cnt"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("d", error.toString());
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);

        // Runs right after queueing, so the caller gets the URL before the read mark reaches the
        // server.
        return dn.checkPersonalDomain(pushData.get("pushMsgUrl"));
    }

    /**
     * Posts an error report with app, device and package details and the type and text from
     * error_log. Every field is filled inside one try block. If a read throws, for example because
     * error_log lacks type, the fields after it are left out, but the request is still sent with
     * those already put.
     */
    public void setError( JSONObject error_log ){

        final String url = ApiUrl + "/android/set_error.cm";

        HashMap<String, String> postData = new HashMap<>();

        try{
            postData.put("site_code", dnApiCon.getString(R.string.site_code));
            postData.put("app_name", dnApiCon.getString(R.string.app_name));
            postData.put("package_name", dn.getPackageInfo().packageName);
            postData.put("app_version_code", dn.getPackageInfo().versionCode+"");
            postData.put("android_version", dn.getDeviceInfo().get("version") );
            postData.put("phone_model", dn.getDeviceInfo().get("model") );
            postData.put("manufacturer", dn.getDeviceInfo().get("manufacturer") );
            postData.put("product", dn.getDeviceInfo().get("product"));
            // The timestamp is formatted to the minute in the yyyy-MM-dd HH:mm pattern.
            postData.put("use_crash_date", dn.getDate("yyyy-MM-dd HH:mm") );
            postData.put("type", error_log.getString("type") );
            postData.put("error_log", error_log.getString("error_log") );
            // A crash report carries the user's comment; WebView and Volley errors have none.
            if (error_log.has("use_commnet")) postData.put("use_commnet", error_log.getString("use_commnet") );

        }catch (Exception e){
            e.printStackTrace();
        }

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dn.dnLog("e", response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dn.dnLog("d", error.toString());
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * Registers the push token against the device serial from getDeviceInfo. This request sends no
     * unit code or security code. The reply is only logged, so nothing is stored locally from it.
     */
    public void setGcmId( final String gcmId){
        final String url = ApiUrl + "/android/set_gcm_id_new.cm";

        HashMap<String,String> deviceInfo = dn.getDeviceInfo();

        HashMap<String, String> postData = new HashMap<>();
        postData.put("site_code", dnApiCon.getString(R.string.site_code));
        postData.put("gcm_id", gcmId);
        postData.put("device_serial", deviceInfo.get("serial"));

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject JsonResponse) {

                        try {
                            dn.dnLog("i", JsonResponse.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("i", error.toString());
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * First startup request: it reports device, language and app version details and applies the
     * server's configuration. It stores display options, the unit and device codes, the login
     * flag, the language, the badge count and the native hash key, builds the tab bar, and then
     * calls setSiteDomain. Everything after a failed read is skipped, including the call to
     * setSiteDomain, because all steps share one try block.
     */
    public void initAppInfo() {
        final String url = ApiUrl + "/android/init_app_info.cm";

        String securityCode = dn.createSecurityCode();

        HashMap<String,String> deviceInfo = dn.getDeviceInfo();

        HashMap<String, String> postData = new HashMap<>();

        postData.put("site_code", dnApiCon.getString(R.string.site_code));
        // The language is sent uppercased, and the reply's language is compared in uppercase below
        // too.
        postData.put("language", dn.getLanguage().toUpperCase());
        postData.put("device_type", "android");
        postData.put("device_serial", deviceInfo.get("serial"));
        postData.put("device_manufacturer", deviceInfo.get("manufacturer"));
        postData.put("device_model", deviceInfo.get("model"));
        postData.put("app_version", dn.getPackageInfo().versionCode+"");
        postData.put("version_string", dn.getPackageInfo().versionName);
        postData.put("system_version", deviceInfo.get("version"));
        postData.put("s_code", securityCode);

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject JsonResponse) {
                        try {
                            dn.dnLog("i", JsonResponse.toString());

                            // These getString calls throw when a key is missing. So brand_color,
                            // use_brand_color_in_status_bar, unit_code, copy_protection,
                            // isSitelogin and language must all be present for startup to reach
                            // setSiteDomain.
                            setting.setBrandColor( JsonResponse.getString("brand_color") );

                            setting.setUseBrandColorInStatusBar( JsonResponse.getString("use_brand_color_in_status_bar") );

                            setting.setUnitCode( JsonResponse.getString("unit_code") );

                            setting.setCopyProtection( JsonResponse.getString("copy_protection") );

                            // isSitelogin is read as a JSON boolean and stored as the string Y or
                            // N.
                            if( JsonResponse.getBoolean("isSitelogin") ){
                                setting.setUseLogin("Y");
                            }else{
                                setting.setUseLogin("N");
                            }

                            // The check uses contains, not equals. With the stored value KO and a
                            // reply of ko, the uppercase KO is found and nothing changes. A reply
                            // of EN is not found, so EN is stored and lang.setLang(true) is
                            // called. A stored value that merely includes the code as a substring
                            // also counts as a match.
                            if( !setting.getLanguage().contains( JsonResponse.getString("language").toUpperCase() ) ){
                                setting.setLanguage( JsonResponse.getString("language").toUpperCase() );
                                lang.setLang(true);
                            }

                            // device_code, push_cnt and native_hash_key are optional: each one is
                            // applied only when present and non-null.
                            if( !JsonResponse.isNull("device_code") ) {
                                setting.setDeviceCode( JsonResponse.getString("device_code") );
                            }

                            if( !JsonResponse.isNull("push_cnt") ) {
                                dn.updateIconBadge( "alarm", dnApiCon, JsonResponse.getInt("push_cnt") );
                            }

                            if( !JsonResponse.isNull("native_hash_key") ) {
                                String nativeHashKey = JsonResponse.getString("native_hash_key");

                                dn.setting.setNativeHashKey(nativeHashKey);
                            }

                            /*
                                탭바 처리
                                 */
                            if( !JsonResponse.isNull("tabbar_data") ) {
                                // An empty tabbar_data object builds no tab bar. Any other object
                                // goes to Include_Tabbar with the captured main activity, and
                                // view() is called on it.
                                if( JsonResponse.getJSONObject("tabbar_data").length() != 0 ){
                                    new Include_Tabbar(main, JsonResponse.getJSONObject("tabbar_data")).view();
                                }
                            }

                            // Reached only when every read above succeeded, so the site-domain
                            // request always follows a fully applied configuration.
                            setSiteDomain();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.addSuppressed(new Throwable(url));
                        super.onErrorResponse(error);
                        dn.dnLog("i", error.toString());
                        Toast.makeText(main, "", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * Tells the server that the push with this alarm index reached this device. Fire-and-forget:
     * the reply is only logged.
     */
    public void updateReceivePush(String alarm_idx){
        final String url = ApiUrl + "/android/update_receive_push.cm";
        HashMap<String, String> postData = new HashMap<>();
        postData.put("site_code", dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode());
        postData.put("alarm_idx", alarm_idx);
        postData.put("device_code", setting.getDeviceCode() );

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject JsonResponse) {

                        dn.dnLog("e", JsonResponse.toString());
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("i", error.toString());
                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * Blocks the calling thread on future.get() until the response or an error arrives, with no
     * timeout, so call this only from a background thread. Returns true only when the response
     * has isReceive equal to "Y"; a missing key, a non-"Y" value or any caught exception gives
     * false.
     */
    public boolean checkReceiveAlarm(String alarm_idx){
        final String url = ApiUrl + "/android/check_receive_push.cm";

        // Starts false, and the error and exception paths never change it, which gives the false
        // results the comment above describes.
        boolean isReceive = false;

        HashMap<String,String> postData = new HashMap<String,String>();
        postData.put("site_code",dnApiCon.getString(R.string.site_code));
        postData.put("unit_code",setting.getUnitCode());
        postData.put("alarm_idx",alarm_idx);
        postData.put("device_code",setting.getDeviceCode());

        final RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future handles only the success side. This separate error listener has to hand the
        // error to the future itself, or get() below would keep waiting after a failure.
        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData, future, new DoVolleyErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.addSuppressed(new Throwable(url));

                super.onErrorResponse(error);

                dn.dnLog("d", error.toString() );
                // get() below then ends with an ExecutionException instead of waiting on.
                future.onErrorResponse(error);
            }
        });
        // Passing the queued request to the future lets cancelling the future cancel the request.
        // The future is the success listener, so get() below returns the parsed JSON; an error
        // reaches it from the error listener.
        future.setRequest( DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest) );

        try {
            JSONObject result = future.get();

            if( result.length() > 0 ) {
                if( !result.isNull("isReceive") ) {

                    // The comparison is exact and case-sensitive, so y or Yes gives false just
                    // like N.
                    if( result.getString("isReceive").equals("Y") ){
                        isReceive = true;
                    }else{
                        isReceive = false;
                    }
                }
            }

        }catch(InterruptedException e){
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isReceive;
    }

    /**
     * Blocks on future.get() with no timeout until the server answers or the request fails, so
     * call it off the UI thread. Returns 0 when push_cnt is missing, is JSON null, or is not an
     * integer.
     */
    public int getPushCnt(String gcmId){
        final String url = ApiUrl + "/android/get_push_cnt.cm";

        // Stays 0 unless a reply carries a parseable push_cnt.
        int pushCnt = 0;

        String securityCode = dn.createSecurityCode();

        HashMap<String,String> postData = new HashMap<String,String>();
        postData.put("site_code",dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode());
        postData.put("gcm_id", gcmId);
        postData.put("s_code",securityCode);

        final RequestFuture<JSONObject> future = RequestFuture.newFuture();
        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData, future, new DoVolleyErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.addSuppressed(new Throwable(url));

                super.onErrorResponse(error);

                dn.dnLog("d", error.toString() );
                // get() below then ends with an ExecutionException instead of waiting on.
                future.onErrorResponse(error);
            }
        });
        future.setRequest( DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest) );

        try {
            JSONObject result = future.get();

            if( result.length() > 0 ) {
                if( !result.isNull("push_cnt") ) {
                    // The count is read as text and then parsed, so a JSON number 3 and a string
                    // "3" both give 3. A value such as "3.0" or an empty string throws
                    // NumberFormatException, which is caught and leaves 0.
                    pushCnt = Integer.valueOf( result.getString("push_cnt") );
                }
            }

        }catch(InterruptedException e){
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dn.dnLog("d", "pushCnt : "+pushCnt );

        return pushCnt;
    }

    /**
     * Fills and shows the privacy panel with the server's company details, but only while the
     * stored privacy flag is false. When getPrivacyPolicy returns true, no request is made and the
     * views stay as they are.
     */
    public void getPrivacyPolicy(final LinearLayout privacyPolicy, final TextView personalMessage, final TextView locationTMessage){

        // A new ClsSetting is made here and shadows the field, so both the flag and the unit code
        // sent come from this instance.
        ClsSetting setting = new ClsSetting(dnApiCon);
        Boolean isPrivacyPolicy = setting.getPrivacyPolicy();

        if( !isPrivacyPolicy ) {
            final String url = ApiUrl + "/android/get_privacy_policy.cm";

            String securityCode = dn.createSecurityCode();

            HashMap<String,String> postData = new HashMap<String,String>();
            postData.put("site_code",dnApiCon.getString(R.string.site_code));
            postData.put("unit_code", setting.getUnitCode());
            postData.put("s_code",securityCode);

            DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {

                            try {
                                dn.dnLog("e", result.toString());

                                if( result.length() > 0 ){
                                    if( !result.isNull("is_privacy_policy") ){

                                        String isPrivacyPolicy =  result.getString("is_privacy_policy");

                                        // Only an exact Y fills the texts and makes the panel
                                        // visible. Any other value leaves the panel's visibility
                                        // untouched.
                                        if( "Y".contentEquals(isPrivacyPolicy) ){

                                            // Once is_privacy_policy is Y, these three keys are
                                            // required. A missing one throws JSONException before
                                            // any text is set, so the panel stays hidden.
                                            String PrivacyPolicyName = result.getString("privacy_policy_name");
                                            String PrivacyPolicyPhone = result.getString("privacy_policy_phone");
                                            String PrivacyPolicyAddress = result.getString("privacy_policy_address");

                                            // Korean personal-information notice. The company
                                            // name, phone and address from the reply are inserted
                                            // in section 1, and the rest is fixed text.
                                            String user_info = "1. 수집회사 및 연락처\n"+
                                                    "\t- 회사명 : "+PrivacyPolicyName+"\n"+
                                                    "\t- 연락처 : "+PrivacyPolicyPhone+"\n"+
                                                    "\t- 주   소 : "+PrivacyPolicyAddress+"\n\n"+
                                                    "2. 수집하는 개인정보 항목 및 수집방법\n "+
                                                    "\t문자메시지 전송 등 각종 서비스제공을 위해 아래와 같은 개인정보를 수집하고 있습니다.\n "+
                                                    "\t가. 수집항목\n "+
                                                    "\t\t이용자의 휴대전화번호,단말기정보(모델명,OS버전,기기고유번호)\n "+
                                                    "\t나. 개인정보 수집방법\n "+
                                                    "\t\t이용자가 문자메시지 전송 서비스를 이용시에만\n "+
                                                    "\t\t개인정보를 수집합니다.\n\n"+
                                                    " 3. 개인정보의 수집 및 이용목적\n "+
                                                    "\t수집한 개인정보는 다음의 목정을 위해 고지한 범위내에서 사용 및 활용하며, 원칙적으로 이용자의 사전 동의없이는 동 범위를\n "+
                                                    "\t초과하여 이용하거나 이용자의 개인정보를 외부에 공개하지 않습니다.(단 이용자가 사전에 개인정보 공개에 대하여 동의한 경우와 법령의 규정에\n "+
                                                    "\t의거하거나, 수사목적으로 법령에 정해진 절차와 방법에 따라 수사기관의 요구가 있는 경우에는 외부에 공개합니다.)\n "+
                                                    "\t가. 콘텐츠 제공, 특정 맞춤 서비스 제공,요금결제\n "+
                                                    "\t나. 고객 서비스 이용에 따른 본인확인, 개인식별, 불량 고객의 부정 이용방지와 비인가 사용방지, 인증 의사 확인, 분쟁조정을 위한 기록보존,\n "+
                                                    "\t\t불만처리등 민원처리 고지사항 전달\n "+
                                                    "\t다. 신규 서비스 개발, 통계학적 특성에 따른 서비스 제공 및 광고게재, 서비스의 유효성 확인, 이벤트 및 광고성 정보 제공 및 참여기회 제공,\n "+
                                                    "\t\t접속빈도 파악, 고객의 서비스이용에 대한 통계\n\n"+
                                                    " 4. 개인정보의 보유 및 이용기간\n "+
                                                    "\t개인정보 수집 및 이용목적이 달성된 후에는 해당 정보를 지체 없이 파기합니다.\n "+
                                                    "\t단, 관계법령의 규정에 의하여 보존할 필요가 있는 경우 회사는 아래와 같이 관계법령에서 정한 일정한 기간 동안 개인정보를 보관합니다.\n "+
                                                    "\t가. 보존 항목\n "+
                                                    "\t\t\"2. 수집하는 개인정보 항목 및 수집방법\"중\"가.수집항목\"의 내용 모두를 보존합니다.\n "+
                                                    "\t나. 관계법령에 의한 정보보유사유\n "+
                                                    "\t\t상법,전자상거래 등에서의 소비자보호에 관한 법률 등 관계법령의 규정에 의하여 보존할 필요가 있는 경우, 관계법령에서 정한 일정한 기간동안\n "+
                                                    "\t\t고객 정보를 보관합니다.\n "+
                                                    "\t\t이 경우 보관하는 정보를 그 보관의 복적으로만 이용하며 보존기간은 아래와 같습니다.\n "+
                                                    "\t\t1) 계약 또는 청약철회 등에 관한기록\n "+
                                                    "\t\t\t가) 보존이유 : 전자상거래 등에서의 소비자보호에 관한 법률\n "+
                                                    "\t\t\t나) 보존기간 : 5년\n "+
                                                    "\t\t2) 전자상거래등에서의 소비자보호에 관한 법률\n "+
                                                    "\t\t\t가) 보존이유 : 통신비밀 보호법\n "+
                                                    "\t\t\t나) 보존기간 : 3개월\n "+
                                                    "\t다. 고객은 언제라도 정보 또는 광고의 수신을 거부할 수 있습니다.\n"+
                                                    "\n"+
                                                    " 5. 개인정보 자동 수집 장치의 설치/운영에 관한 사항\n "+
                                                    "\t원할한 app 이용을 위하여 이용자가 특정서비스(스쿨버스, 메시지전송)등을 이용할 경우 기기식별번호(device Id)를 자동으로 수집합니다.\n "+
                                                    "\t이용자가 수집을 거부하는 경우 app을 이용할 수 없습니다.\n"+
                                                    "\n"+
                                                    " 6. 제한\n" +
                                                    "\t고객은 서비스 이용에 있어 다음과 같은 행위를 하여서는 안됩니다.\n " +
                                                    "\t가. 관련 법령, 회사의 정책 또는 제 3자의 권리를 위한 또는 침해하는 행위\n "+
                                                    "\t나. 회사의 업무나 시스템에 악영향을 미칠 수 잇는 행위\n "+
                                                    "\t다. 회사의 동의없이 콘텐츠를 불법으로 복제, 수정, 배포, 판매하는 행위\n "+
                                                    "고객이 서비스 이용과 관련하여 이 약관에서 정한 사항을 위반하거나 프로그램등을 이용하여 데이터를 조작하는 행위를 했을경우, 또한\n "+
                                                    "중대한 부정행위의 경우에는 관계법에 의거 처벌받으실 수 있음을 알려드립니다.\n";

                                            // Korean location-information notice with the same
                                            // inserted contact block as the notice above.
                                            String lot_info = "1. 수집회사 및 연락처\n "+
                                                    "\t- 회사명 : "+PrivacyPolicyName+"\n"+
                                                    "\t- 연락처 : "+PrivacyPolicyPhone+"\n"+
                                                    "\t- 주   소 : "+PrivacyPolicyAddress+"\n\n"+
                                                    "2. 수집하는 위치정보 및 수집방법\n "+
                                                    "\t차량 위치추적등 각종 서비스제공을 위해 아래와 같은 위치정보를 수집하고 있습니다.\n "+
                                                    "\t가. 수집항목\n "+
                                                    "\t\t위치정보\n "+
                                                    "\t나. 위치정보 수집방법\n "+
                                                    "\t\t이용자가 특정서비스(스쿨버스 위치추적 등)를 사용시에만 위치정보를 수집합니다.\n\n"+
                                                    " 3. 위치정보의 수집 및 이용목적\n "+
                                                    "\t수집한 위치정보를 다음의 목정을 위해 고지한 범위내에서 사용 및 활용하며, 원칙적으로 이용자의 사전 동의없이는 동 범위를\n "+
                                                    "\t초과하여 이용하거나 이용자의 개인정보를 외부에 공개하지 않습니다.(단 이용자가 사전에 위치정보 공개에 대하여 동의한 경우와 법령의 규정에\n "+
                                                    "\t의거하거나, 수사목적으로 법령에 정해진 절차와 방법에 따라 수사기관의 요구가 있는 경우에는 외부에 공개합니다.)\n\n"+
                                                    " 4. 위치정보의 보유 및 이용기간\n "+
                                                    "\t위치정보 수집 및 이용목적이 달성된 후에는 해당 정보를 지체 없이 파기합니다.\n "+
                                                    "\t단, 관계법령의 규정에 의하여 보존할 필요가 있는 경우 회사는 아래와 같이 관계법령에서 정한 일정한 기간 동안 위치정보를 보관합니다.\n "+
                                                    "\t가. 보존 항목\n "+
                                                    "\t\t\"2. 수집하는 위치정보 항목 및 수집방법\"중 \"가.수집항목\"의 내용 모두를 보존합니다.\n "+
                                                    "\t나. 관계법령에 의한 정보보유사유\n "+
                                                    "\t\t상법,전자상거래 등에서의 소비자보호에 관한 법률 등 관계법령의 규정에 의하여 보존할 필요가 있는 경우, 관계법령에서 정한 일정한 기간동안\n "+
                                                    "\t\t고객 정보를 보관합니다.\n "+
                                                    "\t\t이 경우 보관하는 정보를 그 보관의 복적으로만 이용하며 보존기간은 아래와 같습니다.\n "+
                                                    "\t\t1) 계약 또는 청약철회 등에 관한기록\n "+
                                                    "\t\t\t가) 보존이유 : 전자상거래 등에서의 소비자보호에 관한 법률\n "+
                                                    "\t\t\t나) 보존기간 : 5년\n "+
                                                    "\t\t2) 전자상거래등에서의 소비자보호에 관한 법률\n "+
                                                    "\t\t\t가) 보존이유 : 통신비밀 보호법\n "+
                                                    "\t\t\t나) 보존기간 : 3개월\n "+
                                                    "\t다. 고객은 언제라도 정보 또는 광고의 수신을 거부할 수 있습니다.\n"+
                                                    "\n"+
                                                    " 5. 위치정보 자동 수집 장치의 설치/운영에 관한 사항\n "+
                                                    "\t원할한 app 이용을 위하여 이용자가 특정서비스(스쿨버스)등을 이용할 경우 위치정보를 자동으로 수집합니다.\n "+
                                                    "\t이용자가 수집을 거부하는 경우 app을 이용할 수 없습니다.";

                                            personalMessage.setText( user_info );
                                            locationTMessage.setText( lot_info );

                                            privacyPolicy.setVisibility(View.VISIBLE);

                                        }

                                    }
                                }

                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new DoVolleyErrorListener(this) {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            error.addSuppressed(new Throwable(url));

                            super.onErrorResponse(error);

                            dn.dnLog("d", error.toString() );
                        }
                    }
            );
            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
        }
    }

    /**
     * Asks whether a launch image is configured and at which path, then decides between fetching
     * it by URL and showing the cached file. isReCreateLaunchImg is compared with Y.
     * actionStartImage passes Y when the cached file cannot be decoded, which forces the download
     * path on the next pass.
     */
    @SuppressLint("SdCardPath")
    public void getLaunchImg(final NetworkImageView imageView, final String isReCreateLaunchImg){

        String securityCode = dn.createSecurityCode();

        final String url = ApiUrl + "/android/get_launch_img.cm";

        HashMap<String,String> postData = new HashMap<String,String>();
        postData.put("site_code",dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode() );
        postData.put("s_code", securityCode );

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {

                        String launchImgUrl = "";
                        String isChange = "N";
                        String isLaunchImg = "N";

                        // Folder and file name are joined with no separator added. This path must
                        // match the ones built in actionStartImage and launchImgDownload, which
                        // join them the same way.
                        String cacheDir = dn.getCacheFolder();
                        String siteCode = dnApiCon.getString(R.string.site_code);
                        File files = new File(cacheDir+siteCode+"_launchImg.png");

                        dn.dnLog("e",result.toString());

                        try{
                            if( !result.isNull("launch_img_url") ) {
                                launchImgUrl = result.getString("launch_img_url");

                                String oldLaunchImgUrl = setting.getLaunchImgUrl();

                                dn.dnLog("d", "new : " + launchImgUrl);
                                dn.dnLog("d", "old : " + oldLaunchImgUrl);

                                // Comparing with the stored URL is how a changed image is
                                // detected. The new URL is saved at once, before any download
                                // succeeds.
                                if( !launchImgUrl.contentEquals( oldLaunchImgUrl ) ){
                                    isChange = "Y";
                                    setting.setLaunchImgUrl( launchImgUrl );
                                }
                            }
                            if( !result.isNull("is_launch_img") ) {
                                isLaunchImg = result.getString("is_launch_img");
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // launch_img_url is appended to the site domain, so the server sends a
                        // path under that domain. When the key was absent, launchImgUrl is still
                        // empty and the result is the site domain alone.
                        String siteDomain = dn.getSiteDomain();
                        launchImgUrl = siteDomain + launchImgUrl;

                        final String tempLaunchImgUrl = launchImgUrl;

                        // When is_launch_img is anything other than Y, including when it is
                        // absent, no image is fetched and dn.showLoading() runs instead.
                        if( "Y".contentEquals(isLaunchImg) ) {

                            // Worked cases: URL unchanged, flag not Y and the file present gives
                            // false, so the cached file is shown. A changed URL, flag Y, or a
                            // missing file each give true, so the image is loaded by URL and saved
                            // again.
                            final boolean isImageDown = ( "Y".contentEquals(isChange) || "Y".contentEquals(isReCreateLaunchImg) || !files.exists() );

                            // This request only checks that the URL loads. Its Bitmap is not used,
                            // because actionStartImage loads the image again. Max width and height
                            // of 0 request the image at full size.
                            ImageRequest im = new ImageRequest(launchImgUrl, new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    actionStartImage(imageView, tempLaunchImgUrl, isImageDown);
                                }
                            }, 0, 0, null,new DoVolleyErrorListener(ClsDnApi.this){
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    error.addSuppressed(new Throwable(tempLaunchImgUrl));

                                    super.onErrorResponse(error);

                                    // retry with the other scheme
                                    if( tempLaunchImgUrl.contains("http://") ){
                                        actionStartImage(imageView, tempLaunchImgUrl.replace("http://","https://"), isImageDown);
                                    }else if( tempLaunchImgUrl.contains("https://") ) {
                                        actionStartImage(imageView, tempLaunchImgUrl.replace("https://","http://"), isImageDown);
                                    }else{
                                        // A URL with neither scheme is passed on unchanged, so
                                        // actionStartImage still runs once after the failed check.
                                        actionStartImage(imageView, tempLaunchImgUrl, isImageDown);
                                    }
                                }
                            });

                            // The image request is queued from inside the first reply's listener,
                            // so it always follows the metadata request.
                            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(im);
                        } else {

                            dn.showLoading();
                        }
                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("d", error.toString() );

                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }

    /**
     * Shows the launch image for 2000 ms and then hides the view. With isImageDown it loads the
     * URL through NetworkImageView and also starts launchImgDownload to refresh the cached file.
     * Otherwise it decodes the cached file; if that fails, it calls getLaunchImg with Y, which
     * comes back here with isImageDown true.
     */
    public void actionStartImage(final NetworkImageView imageView, String launchImgUrl, boolean isImageDown){
        dn.dnLog("e", launchImgUrl);
        if( isImageDown ) {

            // A new ImageLoader and cache are created on each call, so nothing is shared between
            // launches.
            final ImageLoader mImageLoader = new ImageLoader(DnVolleySingleton.getInstance(dnApiCon).getRequestQueue(), new ImageLoader.ImageCache() {
                // No sizeOf override, so the maxSize of 10 counts entries: the cache holds up to
                // 10 bitmaps regardless of their byte size.
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }
            });
            imageView.setImageUrl(launchImgUrl, mImageLoader);

            imageView.setVisibility(View.VISIBLE);

            // new Handler() binds to the calling thread's Looper, so the hide runs on that thread
            // 2000 ms after the view is shown.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                }
            }, 2000);

            /*
                런치이미지 새롭게 다운로드 받는다.
             */
            launchImgDownload(launchImgUrl);

        }else{
            // The worker thread only posts back to the UI thread. Decoding the file and setting
            // the background both happen on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) dnApiCon).runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void run() {
                            String cacheDir = dn.getCacheFolder();
                            String siteCode = dnApiCon.getString(R.string.site_code);
                            // decodeFile returns null when the file is missing or cannot be
                            // decoded, and that null sends control back to getLaunchImg with the
                            // recreate flag.
                            Bitmap bitmap = BitmapFactory.decodeFile(cacheDir + siteCode + "_launchImg.png");

                            if( bitmap == null ){
                                getLaunchImg(imageView, "Y");

                            }else {
                                BitmapDrawable ob = new BitmapDrawable(dnApiCon.getResources(), bitmap);

                                // setBackgroundDrawable is used below API 16 and setBackground
                                // from API 16 up. This path sets a background, while the download
                                // path sets the image URL on the view.
                                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setBackgroundDrawable(ob);
                                } else {
                                    imageView.setBackground(ob);
                                }

                                imageView.setVisibility(View.VISIBLE);

                                Handler delayHandler = new Handler();
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setVisibility(View.GONE);
                                    }
                                }, 2000);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Fetches the image again and overwrites the cached launch-image file, then passes the file to
     * dn.mediaScan. No error listener is given, so a failed fetch leaves the existing file in
     * place.
     */
    private void launchImgDownload( final String launchImgUrl){

        ImageRequest ir = new ImageRequest(launchImgUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {

                String cacheDir = dn.getCacheFolder();
                String siteCode = dnApiCon.getString(R.string.site_code);
                String path = cacheDir + siteCode + "_launchImg.png";
                File file = new File(path);

                FileOutputStream filestream = null;

                try {
                    filestream = new FileOutputStream(file);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, filestream);
                    filestream.close();

                    dn.mediaScan(file);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        },
                0,
                0,
        null,
        null
        );

        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(ir);
    }

    /**
     * Blocking image fetch that waits at most 5 seconds and returns the Bitmap, or null on
     * timeout, interruption or failure. It blocks its caller for up to that long, so it belongs on
     * a background thread.
     */
    public Bitmap imgDownload(final String imgUrl){

        Bitmap img = null;

        dn.dnLog("e", imgUrl);
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        // The future is the success listener and the error listener is null, so a failed fetch
        // never reaches the future. get() then ends only through the 5-second TimeoutException.
        ImageRequest ir = new ImageRequest(imgUrl, future, 0,0,null, null);
        future.setRequest( DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(ir) );

        try {
            img = future.get(5, TimeUnit.SECONDS);
        }catch (InterruptedException e){
            e.printStackTrace();
            dn.dnLog("e", "error1 : "+e.getMessage() );
        } catch (ExecutionException e) {
            e.printStackTrace();
            dn.dnLog("e", "error2 : "+e.getMessage() );
        } catch (NumberFormatException e) {
            e.printStackTrace();
            dn.dnLog("e", "error3 : "+e.getMessage() );
        } catch (TimeoutException e) {
            e.printStackTrace();
            dn.dnLog("e", "error4 : "+e.getMessage() );
        }

        dn.dnLog("e", "push img - 7");
        return img;
    }

    /**
     * Records a member login for this device. Any reply sets the stored login status to Y,
     * whatever its content. A failure shows the network-error message and leaves the status as it
     * was.
     */
    public void setLogin(final String member_code){
        final String url = ApiUrl + "/android/set_login2.cm";

        String securityCode = dn.createSecurityCode();

        // The device code comes from ClsSetting, where initAppInfo stores it when the server
        // returns one.
        String device_id = setting.getDeviceCode();

        HashMap<String,String> postData = new HashMap<String,String>();
        postData.put("site_code",dnApiCon.getString(R.string.site_code));
        postData.put("unit_code", setting.getUnitCode() );
        postData.put("s_code", securityCode );
        postData.put("member_code", member_code );
        postData.put("device_code",device_id);

        DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject JsonResponse) {
                        dn.dnLog("e", JsonResponse.toString());

                        setting.setLoginStatus("Y");

                    }
                },
                new DoVolleyErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.addSuppressed(new Throwable(url));

                        super.onErrorResponse(error);

                        dn.dnLog("d", error.toString() );

                        ClsLang lang = new ClsLang(dnApiCon);
                        ClsDn.showToast(dnApiCon, lang.getLang("network_error"));

                    }
                }
        );
        DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
    }


    /**
     * Starts the profile-image upload on an AsyncTask and returns at once. The task closes the
     * album screens when it finishes.
     */
    public void setProfileImgeUpload(String imgPath){

        new setProfileImgeUploadTask().execute(imgPath);
    }

    /**
     * Packs the path and index into one JSON string because the task takes a single String
     * parameter. An index of 0 makes the task send is_last as Y.
     */
    public void postImgeUpload(String imgPath, int index){

        try {
            JSONObject optJson = new JSONObject();
            optJson.put("path", imgPath);
            optJson.put("index", String.valueOf(index));

            new postImgeUploadTask().execute(optJson.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty list starts no task, so no upload runs and the album screens are not closed.
     */
    public void postImgeMultUpload(ArrayList<String> imgList) {

        if( imgList.size() > 0 ){
            new postImgeMultUploadTask().execute(imgList);
        }
    }

    /**
     * Sends the hash key only when it differs from the stored one. An empty stored key always
     * triggers a send. With a stored abc, hashKey abc sends nothing and abd sends. The reply's
     * hash_code then replaces the stored key. When hash_code is absent an empty string is stored,
     * so the next call sends again.
     */
    public void setHashKey(String hashKey){
        String oldHashKey = dn.setting.getNativeHashKey();

        Boolean isCreate = false;
        if( "".contentEquals( oldHashKey ) ){
            isCreate = true;
        }
        if( !oldHashKey.contentEquals( hashKey ) ){
            isCreate = true;
        }

        if( isCreate ){
            final String url = ApiUrl + "/android/set_hash_key.cm";

            HashMap<String,String> postData = new HashMap<String,String>();
            postData.put("site_code",dnApiCon.getString(R.string.site_code));
            postData.put("hash_key", hashKey );

            DnVolleyRequest jsonRequest = new DnVolleyRequest(Request.Method.POST, url, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            dn.dnLog("e", "3333");

                            try {

                                String newhashkey = "";

                                if( !result.isNull("hash_code") ) {
                                    newhashkey = result.getString("hash_code");
                                }

                                dn.setting.setNativeHashKey(newhashkey);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new DoVolleyErrorListener(this) {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            error.addSuppressed(new Throwable(url));

                            super.onErrorResponse(error);

                            dn.dnLog("e", "4444");
                            dn.dnLog("i", error.toString());
                            Toast.makeText(main, "", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            DnVolleySingleton.getInstance(dnApiCon).getRequestQueue().add(jsonRequest);
        }

    }


    /**
     * Uploads one profile image. doInBackground makes a blocking multipart post and returns the
     * response text, or an empty string when an IOException occurs. onPostExecute then closes any
     * open album screens.
     */
    private class setProfileImgeUploadTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params){

            String result = "";

            String siteCode = dnApiCon.getString(R.string.site_code);
            String unitCode = setting.getUnitCode();
            String securityCode = dn.createSecurityCode();

            String _imgPath = params[0];

            String url = ApiUrl+"/android/set_profile_img_upload.cm";

            ClsImageUtil imageUtil = new ClsImageUtil( dnApiCon );

            // The image is copied into the cache folder first, and that copy is what gets uploaded
            // and later media-scanned.
            String imgPath = imageUtil.copyImg( _imgPath, dn.getCacheFolder() );

            File file = new File(imgPath);

            // The boundary is a run of dashes followed by the current millisecond count. It only
            // has to differ from the body content, and each upload gets a new one.
            String boundary = "-------------" + System.currentTimeMillis();

            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            meb.setCharset(Charset.forName("UTF-8"));
            meb.setBoundary(boundary);

            meb.addPart("files", new FileBody(file));
            meb.addTextBody("temp", "Y");
            meb.addTextBody("site_code", siteCode);
            meb.addTextBody("unit_code", unitCode);
            meb.addTextBody("s_code", securityCode);
            meb.addTextBody("target", "member");
            meb.addTextBody("device_code", setting.getDeviceCode() );


            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                HttpEntity entity = meb.build();
                httpPost.setEntity(entity);
                InputStream inputStream;

                // execute blocks until the server answers; that is acceptable here because
                // doInBackground runs off the UI thread.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line breaks, so each line is rejoined with a newline, and the
                    // result ends with one trailing newline.
                    stringBuilder.append(line + "\n");
                }
                inputStream.close();

                result = stringBuilder.toString();

                // Reached only when the upload and read finish without an IOException, so a failed
                // upload is not scanned.
                dn.mediaScan( file );

            } catch(MalformedURLException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // The album screens are closed whether or not the upload returned anything.
            ActAlbumList actAlbumList = (ActAlbumList) ActAlbumList.albumListAct;
            ActAlbumListSub actAlbumListSub = ActAlbumListSub.albumListSubAct;

            if(actAlbumList!= null){
                actAlbumList.finish();
            }
            if(actAlbumListSub!= null){
                actAlbumListSub.finish();
            }

            if( !"".contentEquals(result) ){
                try {
                    JSONObject json = new JSONObject(result);
                    String imgUrl = "";
                    String tmpIdx = "";

                    if( !json.isNull("url") ) {
                        imgUrl = json.getString("url");
                    }

                    if( !json.isNull("tmpIdx") ) {
                        tmpIdx = json.getString("tmpIdx");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads one post image described by the JSON string from postImgeUpload. It returns the
     * response text from doInBackground, and onPostExecute hands it to the main activity.
     */
    private class postImgeUploadTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params){

            String result = "";
            String siteCode = dnApiCon.getString(R.string.site_code);
            String unitCode = setting.getUnitCode();
            String securityCode = dn.createSecurityCode();

            String _imgPath = "";
            String imgPath = "";
            String index = "";

            if( _imgPath.contentEquals("") ) {
                try {
                    // The path and index come from the JSON string built in postImgeUpload; the
                    // image is copied into the cache folder before upload.
                    JSONObject opt = new JSONObject(params[0]);
                    _imgPath = opt.getString("path");
                    index = opt.getString("index");

                    imgPath = imageUtil.copyImg(_imgPath, dn.getCacheFolder() );

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String url = ApiUrl+"/android/post_img_upload.cm";

            File file = new File(imgPath);

            String boundary = "-------------" + System.currentTimeMillis();

            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            meb.setCharset(Charset.forName("UTF-8"));
            meb.setBoundary(boundary);

            meb.addPart("post_images", new FileBody(file));
            // Index 0 sends is_last Y and any other number sends N. For example,
            // postImgeUpload(path, 0) marks the upload as last and postImgeUpload(path, 2) does
            // not.
            meb.addTextBody("is_last", (Integer.valueOf(index) == 0)?"Y":"N");
            meb.addTextBody("temp", "Y");
            meb.addTextBody("site_code", siteCode);
            meb.addTextBody("unit_code", unitCode);
            meb.addTextBody("s_code", securityCode);
            meb.addTextBody("target", "post");
            meb.addTextBody("device_code", setting.getDeviceCode() );

            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                HttpEntity entity = meb.build();
                httpPost.setEntity(entity);
                InputStream inputStream;

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                inputStream.close();

                result = stringBuilder.toString();

            } catch(MalformedURLException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // The album screens are closed before the reply is checked, so they close even when
            // the upload failed.
            ActAlbumList actAlbumList = (ActAlbumList) ActAlbumList.albumListAct;
            ActAlbumListSub actAlbumListSub = ActAlbumListSub.albumListSubAct;

            if(actAlbumList!= null){
                actAlbumList.finish();
            }
            if(actAlbumListSub!= null){
                actAlbumListSub.finish();
            }

            if( !"".contentEquals(result) ){
                String imgDataJson = result;
                dn.dnLog("d", imgDataJson );

                // onPostExecute runs on the UI thread, so the raw reply text is passed to
                // PostImageUploadComplete directly, without posting.
                ActMain mainAct = (ActMain) ActMain.mainAct;
                if( mainAct != null ){
                    mainAct.PostImageUploadComplete(imgDataJson);
                }
            }
        }
    }

    /**
     * Uploads each listed image in order with its own blocking multipart post, and marks only the
     * final one with is_last Y. Each non-empty reply reaches ActMain.PostImageUploadComplete as
     * soon as it arrives, not after the batch ends. The album screens close in onPostExecute after
     * the last image.
     */
    private class postImgeMultUploadTask extends AsyncTask<ArrayList<String>,Void,String> {

        /**
         * Filled on the UI thread in onPreExecute and then reused for every image in
         * doInBackground.
         */
        String siteCode = "";
        String unitCode = "";

        ActMain mainAct = null;
        ActAlbumListSub albumListSub = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            siteCode = dnApiCon.getString(R.string.site_code);
            unitCode = setting.getUnitCode();

            // The main activity and album screen are captured once before the batch starts, so all
            // replies go to the same main activity instance.
            if( mainAct == null ){
                mainAct = (ActMain) ActMain.mainAct;
            }

            if( albumListSub == null ){
                albumListSub = ActAlbumListSub.albumListSubAct;
            }
        }

        @Override
        protected String doInBackground(ArrayList<String>... list){

            String result = "";
            // One security code is created for the whole batch and sent with every image, while
            // the single-image tasks create one per task.
            String securityCode = dn.createSecurityCode();

            ArrayList<String> imgList = list[0];
            if( imgList.size() > 0 ){
                for( int i = 0; i < imgList.size(); i++ ){

                    String _imgPath = imgList.get(i);
                    String imgPath = _imgPath;

                    // gif files are uploaded as-is
                    if( !_imgPath.contains(".gif") ) {
                        imgPath = imageUtil.copyImg(_imgPath, dn.getCacheFolder());
                    }

                    dn.dnLog("d",_imgPath);

                    String url = ApiUrl + "/android/post_img_upload.cm";

                    File file = new File(imgPath);

                    String boundary = "-------------" + System.currentTimeMillis();

                    MultipartEntityBuilder meb = MultipartEntityBuilder.create();
                    meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    meb.setCharset(Charset.forName("UTF-8"));
                    meb.setBoundary(boundary);

                    meb.addPart("post_images", new FileBody(file));
                    // For three images, i = 0 and i = 1 send N and i = 2 sends Y.
                    meb.addTextBody("is_last", (i == (imgList.size() - 1) ) ? "Y" : "N" );
                    meb.addTextBody("temp", "Y");
                    meb.addTextBody("site_code", siteCode);
                    meb.addTextBody("unit_code", unitCode);
                    meb.addTextBody("s_code", securityCode);
                    meb.addTextBody("target", "post");
                    meb.addTextBody("device_code", setting.getDeviceCode());

                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(url);

                        HttpEntity entity = meb.build();
                        httpPost.setEntity(entity);
                        InputStream inputStream;

                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity httpEntity = response.getEntity();
                        inputStream = httpEntity.getContent();

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;

                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line + "\n");
                        }
                        inputStream.close();

                        result = stringBuilder.toString();

                        // An empty reply or a failed request delivers nothing for that image, and
                        // the loop goes on to the next one.
                        if( !"".contentEquals(result) ) {

                            final String imgDataJson = result;

                            dn.dnLog("d", imgDataJson);

                            if( mainAct != null ){
                                // doInBackground is off the UI thread, so the callback is posted
                                // with runOnUiThread. The extra Thread does nothing but that
                                // posting.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainAct.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dn.dnLog("d", "ok");
                                                mainAct.PostImageUploadComplete(imgDataJson);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Holds the reply of the last image whose request succeeded, or an empty string if
            // none did.
            return result;
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            // Runs once, after every image in the batch has been attempted.
            ActAlbumList actAlbumList = (ActAlbumList) ActAlbumList.albumListAct;
            ActAlbumListSub actAlbumListSub = ActAlbumListSub.albumListSubAct;

            if(actAlbumList!= null){
                actAlbumList.finish();
            }
            if(actAlbumListSub!= null){
                actAlbumListSub.finish();
            }

        }
    }
}
