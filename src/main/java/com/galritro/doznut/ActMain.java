/*
 * Hosts the configured site in a full-screen WebView and connects it to native Android features:
 * social login, push messages, camera and gallery uploads, image saving and file downloads.
 * Start-up runs in two steps: onCreate shows a launch image and calls initMainStep1, which checks
 * the network and registers the device for push; initMainStep2 then configures the WebView, shows
 * the privacy consent panel and starts watching connectivity. Several fields are static (mainWb,
 * mainAct, the tab-bar views), so the WebView and menu views can be reached through the class as
 * well as through this instance. Results from login SDKs, the camera and the file chooser all come
 * back through onActivityResult and are routed by request code. The Back key first asks the page's
 * SITE_MEMBER script whether a dialog is open, and actionKeyDown provides the native fallback.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.util.helper.Utility;

import dalnevan.GcmMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.TextUtils;

/**
 * The single activity that owns the WebView; most other work is handed to helper objects (ClsDn,
 * ClsDnApi, ClsSetting, WbClient) that it creates during start-up.
 */
public class ActMain extends AppCompatActivity{
    private  Context mainCon = null;
    /**
     * Created in onCreate; onActivityResult forwards Facebook login results to it.
     */
    public  static  CallbackManager callbackManager;


    private static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final String TYPE_IMAGE = "image/*";

    /**
     * File-chooser callback for older WebViews, which deliver a single Uri; onActivityResult
     * clears it to null after answering.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * File-chooser callback for Lollipop and later, which accepts several Uris; it must be
     * answered exactly once, so a pending one is resolved with null before it is replaced.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" plus the absolute path of the temp file handed to the camera; onActivityResult
     * checks it to tell whether a photo was taken.
     */
    private String mCameraPhotoPath;
    /**
     * Assigned in initWeb, so it stays null until initMainStep2 has run; that is why the lifecycle
     * methods test it before use.
     */
    public  static  WebView mainWb = null;
    public  static  AppCompatActivity mainAct = null;
    public  static View include_scroll = null;
    public  static CardView tabbar_option_menu = null;
    public  static FrameLayout option_menu_click_another_space = null;
    ProgressBar progressBar;

    public ClsDn dn = null;
    private ImageView launchImg = null;
    private ClsLang lang = null;
    private ClsDnApi dnApi = null;
    private ClsSetting setting = null;
    private ClsPreferences preferences = null;
    private ClsBackPressClose backPressClose = null;
    /**
     * Request code used for results from a camera capture; those results are resized and uploaded
     * in onActivityResult.
     */
    private int CAMERA = 100;
    private NetworkStatusCheck  receiver = null;
    //  Push 메시지
    private HashMap<String, String> pushData = new HashMap<String, String>();
    /**
     * Request codes for runtime permission prompts; only MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE
     * is checked in onRequestPermissionsResult.
     */
    public int MY_PERMISSION_REQUEST_STORAGE = 10, MY_PERMISSION_REQUEST_LOCATION = 11, MY_PERMISSION_REQUEST_CAMERA = 12, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE = 13;
    private DnDialog dnDialog = null;
    private UtilDebug utilDebug;
    WbClient wbClient;

    /**
     * Resumes the WebView's timers and rendering through reflection, then runs the page's
     * appPageReload function so the page can refresh after the app returns to the foreground; both
     * steps wait until initWeb has set mainWb.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if(mainWb!=null) {
                Class.forName("android.webkit.WebView")
                        .getMethod("onResume", (Class[]) null)
                        .invoke(mainWb, (Object[]) null);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(mainWb!=null) {
            mainWb.loadUrl("javascript:appPageReload()");
        }
    }


    /**
     * Handles links and pushes that reach an activity that is already running. A data URL is
     * loaded only if isSiteUrl accepts it. The data is then replaced with an empty Uri so the same
     * link is not handled twice. Finally, the push extras replace pushData and pushAction opens
     * the pushed page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //  인텐트로 넘어온 url 처리
        if(intent.getDataString()!=null && ""!=intent.getDataString()){
            if(isSiteUrl(intent.getDataString())) {
                mainWb.loadUrl(intent.getDataString());
            }
            intent.setData(Uri.parse(""));
        }

        pushData = (HashMap<String, String>)intent.getSerializableExtra("pushData");
        pushAction();
    }

    /**
     * Compares only the scheme and the host. Path, port and query are ignored, and the host
     * comparison ignores case, so a URL that differs from the site only in the capitals of its
     * host still matches. An ftp link, or a relative path with no host, returns false.
     */
    private boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri site = Uri.parse(dn.getSiteDomain());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(site.getHost());
    }

    /**
     * Pauses the WebView in the same reflective way onResume resumes it. It then refreshes the
     * launcher badge with the server's push count for this device.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if ( mainWb != null ) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(mainWb, (Object[]) null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }


        // getPushCnt is a network call, so it runs on a background task. It is skipped while gcmid
        // is empty, which is the case when the network check or the GCM set-up in initMainStep1
        // did not succeed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                if(gcmid!=null && !"".equals(gcmid)){
                    dn.updateIconBadge("alarm", mainCon, dnApi.getPushCnt(gcmid));
                }
                return null;
            }
        }.execute();

    }

    /**
     * An activity recreated from saved state finishes at once instead of restoring, so the screen
     * is only built on a fresh launch. The order of the steps matters: the helpers come first,
     * then the dialog and WbClient that depend on them, then the launch image, and last
     * initMainStep1. The WebView itself is configured later, in initMainStep2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            finish();
        } else {

            setContentView(R.layout.act_main);
            overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_hold); //액티비티가 실행될때 위에서 내려오는 애니메이션


            mainCon = this;

            // Each helper is created only if the field is still null, so calling this again does
            // not replace objects that are already in use.
            if (lang == null) lang = new ClsLang(mainCon);
            if (dn == null) dn = new ClsDn(mainCon);
            if (backPressClose == null) backPressClose = new ClsBackPressClose(this);
            if (setting == null) setting = new ClsSetting(mainCon);
            if (preferences == null) preferences = new ClsPreferences(mainCon);

            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            // 탭바 추가에 따른 Object 선언
            mainAct = this;
            // The tab-bar views are stored in static fields so that actionKeyDown can close the
            // option popup before it handles Back.
            include_scroll = this.findViewById(R.id.include_scroll);
            tabbar_option_menu = (CardView) findViewById(R.id.tabbar_option_menu);

            //  화면 하단 메뉴 탭 영역 외 다른 영역 클릭 시 팝업 닫기 기능 설정
            option_menu_click_another_space = (FrameLayout) findViewById(R.id.option_menu_click_another_space);


            //  페이스북 콜백메니저 생성
            //  카카오, 페이스북 로그인 처리
            try {
                // The Kakao and Facebook SDKs must be initialised before a login flow starts. A
                // failure here is only logged, and start-up continues without social login.
                KakaoSDK.init(new KakaoSDKAdapter());
                FacebookSdk.sdkInitialize(getApplicationContext());
                callbackManager = CallbackManager.Factory.create();
            }catch(Exception e){
                e.printStackTrace();
            }


            if (dnDialog == null) dnDialog = new DnDialog(mainCon);
            utilDebug = new UtilDebug(mainCon);
            // WbClient is built here, before initWeb installs it on the WebView, because
            // initMainStep1 already passes it the GCM id.
            wbClient = new WbClient(mainCon, dnDialog , progressBar);
            showLaunchImg();



            initMainStep1();

            // Notification channels exist only from Android O, and a channel must exist before the
            // app can post notifications on those versions.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                createNotificationChannel();
            }
        }



    }


    //  해시값 체크 from KaKao
    public String setKeyHash(Context context)
    {
        // Returns null if the package info cannot be read. Otherwise each signing certificate is
        // hashed with SHA (SHA-1 in Java), Base64-encoded without line breaks, and passed to
        // dnApi.setHashKey. dnApi must therefore already exist, which initMainStep1 makes sure of
        // before calling this. The method itself returns null.
        PackageInfo packageInfo = Utility.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null)
            return null;

        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hash = Base64.encodeToString(md.digest(),Base64.NO_WRAP);
                dnApi.setHashKey(hash);
            } catch (NoSuchAlgorithmException e) {
                Log.e("cocoa", "HashKeyError");
            }
        }

        return null;
    }



    @Override
    protected void onDestroy() {
        // Unregisters the connectivity receiver registered in setBackgroundNetworkStatus. The null
        // check covers the case where initMainStep2 never ran. The WebView is destroyed before the
        // superclass teardown.
        if(receiver != null)
            unregisterReceiver(receiver);

        if(mainWb != null)
            mainWb.destroy();

        super.onDestroy();
    }


    @Override
    public void finish() {
        // The slide-out animation is set after super.finish so that it replaces the default
        // closing transition.
        super.finish();

        //  액티비티 종료할 때 아래로 내려가는 애니메이션
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_bottom);
    }



    /**
     * Acts only when the push payload has a push_Idx. pushRead turns the payload into a target
     * URL, and moveUrl opens it either in the external browser or in the WebView.
     */
    public void pushAction(){
        if(pushData != null && pushData.get("push_Idx") != null) {
            String pushUrl = dnApi.pushRead(pushData);
            moveUrl(pushUrl);
        }
    }


    ////////////////////////////////////////////////////////
    //
    //  네트워크 체크
    //
    //
    //  APP 정보 수집 -> API call
    //
    //
    ///////////////////////////////////////////////////////
    String gcmid="";
    /**
     * If there is no connection, showNetworkCheckDialog is shown and its restart button calls this
     * method again. With a connection, the method creates dnApi, reports the signing hash, sends
     * app info, and registers for GCM. On success it stores the id in gcmid and gives it to
     * WbClient, which sets it as a cookie.
     */
    private void initMainStep1() {
        if(dn.getNetworkConnectionStatus()) {
            dn.dnLog("d", "networkOK");

            if (dnApi == null) dnApi = new ClsDnApi(mainCon);

            //  해시값 추출
            setKeyHash(mainCon);
            // A failed initGcm leaves gcmid empty; onPause then skips the badge update.
            GcmMethod gcmMethod = new GcmMethod(mainCon);
            dnApi.initAppInfo();
            if (gcmMethod.initGcm())  {
                dn.dnLog("d", "gcmOK");

                //  gcmid 값을 셋팅하여 SetCookie 함
                gcmid = gcmMethod.gcmId;
                wbClient.setgcmid(gcmid);
            }
        } else {
            showNetworkCheckDialog();
            dn.dnLog("d", "showNetworkCheckDialogOK");
        }
    }

    public Boolean isRefresh = false;

    /**
     * Second start-up step, run only after the network check has passed. It builds the WebView and
     * loads the site, shows the privacy consent panel, and then starts watching connectivity.
     */
    public void initMainStep2() {
        dn.dnLog("e", "iniMainStep2 OS Version " + Build.VERSION.SDK_INT);
        initWeb();
        showPrivacyPolicy();
        setBackgroundNetworkStatus();
    }






    /**
     * Looks up a mipmap named ic_launch by name at runtime, because getIdentifier returns 0 when
     * no such resource exists. If the image is found it is shown; otherwise a loading indicator is
     * shown. Two seconds later both are hidden and WbClient is told the first start is over.
     */
    private void showLaunchImg() {

        if(launchImg == null) launchImg = (ImageView)findViewById(R.id.launchImg);

        //-- launch 이미지 또는 로딩 출력
        int launch_resource = getResources().getIdentifier("ic_launch", "mipmap", this.getPackageName());
        if (launch_resource > 0) {
            launchImg.setImageDrawable(dn.getDrawable(mainCon, launch_resource));
            launchImg.setVisibility(View.VISIBLE);
        } else {
            dn.showLoading();
        }

        // The delay is fixed at 2000 ms. It does not wait for the first page to finish loading.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dn.hideLoading();
                launchImg.setVisibility(View.GONE);
                wbClient.isFirstStart = false;
            }
        }, 2000);
    }






    /**
     * imgDataJson is pasted unquoted into the JavaScript call, so it must already be a valid
     * script expression, for example a JSON object.
     */
    public void PostImageUploadComplete(String imgDataJson){
        mainWb.loadUrl("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete("+ imgDataJson +")" );
    }





    public void moveUrl(String url) {
        String moveUrl = dn.checkPersonalDomain(url);

        if(moveUrl.startsWith("http://") || moveUrl.startsWith("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(moveUrl));
            startActivity(intent);
        } else {
            if(!"/".contentEquals(moveUrl)) {
                moveUrl = dn.getSiteDomain() + moveUrl;
                if(dn.isEmpty(moveUrl)) moveUrl = "/";
                mainWb.loadUrl(moveUrl);
            }
        }
    }


    /**
     * Offers the save-image menu only when the touched element is an image. From Android M on, it
     * also requires both storage permissions. If either permission is missing, the user is asked
     * for it and no menu is shown this time, so the long press has to be repeated after the
     * permission is granted.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        dn.dnLog("e", mainWb.getHitTestResult().getType() + " : " +  mainWb.getHitTestResult().getExtra());


        Boolean showMenu = false;
        if(mainWb.getHitTestResult().getType() == mainWb.getHitTestResult().IMAGE_TYPE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!mainAct.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE);

                } else {
                    showMenu = true;
                }
            } else {
                showMenu = true;
            }

            if(showMenu){
                menu.setHeaderTitle("사진저장");
                menu.add(0, 1, 0, "이미지저장");
            }
        }
    }


    /**
     * Downloads the image under the last touch point on a background task and returns at once. The
     * download starts for whichever menu item is chosen, and the superclass result is returned
     * unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final WebView.HitTestResult result = mainWb.getHitTestResult();

        new AsyncTask<String, Integer, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(String... arg0) {
                try {
                    URL url = new URL(result.getExtra());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(50000);
                    conn.setUseCaches(true);
                    conn.setReadTimeout(50000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "image/png");
                    conn.connect();

                    // The file extension is taken as the last four characters of the URL, so
                    // ".../a.png" gives ".png". A URL with a query string or a five-letter
                    // extension yields a different suffix.
                    String extension = result.getExtra().substring(result.getExtra().length()-4, result.getExtra().length());
                    // Images are saved into a folder in external storage named after the app.
                    String dirPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/";

                    int responseCode = conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        // The file name is a timestamp plus the extension, for example
                        // 20240101_120000.png. Two saves within the same second share the same
                        // name.
                        File tempFile = new File(dirPath, dn.getDate("yyyyMMdd_HHmmss") + extension);
                        File tempDir = new File(dirPath);
                        if(!tempDir.exists()) tempDir.mkdirs();

                        FileOutputStream fos = new FileOutputStream(tempFile);
                        InputStream is = conn.getInputStream();
                        // A gzip-encoded response is unwrapped, so the bytes written to the file
                        // are the decoded image.
                        if ("gzip".equals(conn.getContentEncoding())) {
                            is = new GZIPInputStream(is);
                        }


                        int read;
                        float downloadSize = 0f;
                        byte[] buff = new byte[2048];

                        // Copies the response in 2 KB chunks until read returns no more data, and
                        // reports progress after each chunk.
                        while((read=is.read(buff))>0){
                            fos.write(buff, 0, read);
                            downloadSize += read;
                            int percent = (int)downloadSize/conn.getContentLength() * 100;
                            publishProgress(percent);
                        }

                        is.close();
                        fos.close();

                        dn.mediaScan(tempFile);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }


        }.execute();


        return super.onContextItemSelected(item);
    }




    /**
     * Configures the WebView once and loads the site's start page. It must run on the UI thread
     * after onCreate, because it needs the layout views, wbClient and the stored settings.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWeb() {
        mainWb = (WebView)findViewById(R.id.mainWb);

        // Pages reach native code through the JavaScript object dozAndroidBridge, backed by
        // DnJavascript.
        mainWb.addJavascriptInterface(new DnJavascript(mainCon), "dozAndroidBridge");

        mainWb.getSettings().setJavaScriptEnabled(true);
        mainWb.getSettings().setGeolocationEnabled(true); //허용 위치정보
        mainWb.getSettings().setLoadWithOverviewMode ( true );
        mainWb.getSettings().setUseWideViewPort ( true );

        mainWb.getSettings().setGeolocationDatabasePath(mainCon.getFilesDir().getPath());
        mainWb.getSettings().setDatabaseEnabled(true);
        mainWb.getSettings().setLoadsImagesAutomatically(true);
        mainWb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Hardware layers are used from KitKat on; older versions render the WebView in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mainWb.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mainWb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mainWb.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mainWb.getSettings().setSupportZoom(true);
        mainWb.getSettings().setBuiltInZoomControls(true);

        // Pages cannot open extra windows, so every navigation stays in this single WebView.
        mainWb.getSettings().setSupportMultipleWindows(false);
        mainWb.getSettings().setSaveFormData(false);
        mainWb.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        mainWb.setHorizontalScrollBarEnabled(false);	//가로 스크롤바 사용안함
        mainWb.setVerticalScrollBarEnabled(true);
        mainWb.setVerticalScrollbarOverlay(true);

        // DOM storage is turned on so the site can use localStorage and sessionStorage.
        mainWb.getSettings().setDomStorageEnabled(true);

        // wbClient, created in onCreate, decides how page loads and URL navigation are handled.
        mainWb.setWebViewClient(wbClient);


        //  유저에이전트값 수정
        String UserAgent = mainWb.getSettings().getUserAgentString()+"DOZNUT_ANDROID_APP";
        // The marker DOZNUT_ANDROID_APP is appended to the user agent, so the server and the
        // site's scripts can tell this app apart from a normal browser.
        mainWb.getSettings().setUserAgentString(UserAgent);

        //  다운로드 처리
        mainWb.setDownloadListener(downloadListener);

        // When copy protection is set to "Y", long presses are consumed so no text selection or
        // context menu appears. FLAG_SECURE also blocks screenshots and screen recording of this
        // window.
        if(setting.getCopyProtection().equals("Y")){
            mainWb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The start URL carries the device code as a query parameter.
        String url = dn.getSiteDomain() + "/?app_device_code="+setting.getDeviceCode();

        // Makes long presses on the WebView go through onCreateContextMenu, where the save-image
        // menu is built.
        registerForContextMenu(mainWb);

        // Hides the on-screen zoom buttons while keeping pinch zoom. It also pins text scaling at
        // 100% so the system font size does not change the page layout.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) mainWb.getSettings().setDisplayZoomControls(false);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) mainWb.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ //for 쿠키공유
            // From Lollipop on, mixed content and third-party cookies must be allowed explicitly.
            // The cookies are needed so that login sessions can be shared across domains.
            mainWb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //혼합 콘텐츠 중 이미지 등만 허용, 스크립트는 차단
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(mainWb, true);
        }


        //웹 크롬 클라이언트
        mainWb.setWebChromeClient(webChromeClient);





        // The brand color can be stored as "rgba(r,g,b,a)", as a short hex value such as "#abc",
        // or as full hex. For example, "rgba(10,20,30,0.5)" becomes RGB 10,20,30 with the alpha
        // dropped, and "#abc" is expanded to "#aabbcc" before Color.parseColor reads it.
        String rgb = setting.getBrandColor();
        String use_brand_color_in_status_bar = setting.getUseBrandColorInStatusBar();

        int brand_color;
        if (rgb.contains("rgba")) {
            brand_color = Color.rgb(Integer.parseInt(rgb.split(",")[0].replace("rgba(", "")), Integer.parseInt(rgb.split(",")[1]), Integer.parseInt(rgb.split(",")[2]));
        } else {
            if (rgb.length() == 4) {
                rgb = String.format("#%s%s%s%s%s%s", rgb.charAt(1), rgb.charAt(1), rgb.charAt(2), rgb.charAt(2), rgb.charAt(3), rgb.charAt(3));
            }
            brand_color = Color.parseColor(rgb);
        }

        // Tints only the clip (progress) layer of the progress bar with the brand color, leaving
        // the bar's background layer unchanged.
        ClipDrawable cd = (ClipDrawable) ((LayerDrawable) progressBar.getProgressDrawable()).findDrawableByLayerId(com.facebook.R.id.progress_bar);
        cd.setColorFilter(brand_color, PorterDuff.Mode.SRC_IN);

        // When enabled, the status bar uses the brand color darkened by darkenColor, so it stands
        // out from the brand-colored page content.
        if(use_brand_color_in_status_bar.equals("Y")){
            setStatusBarColor(ActMain.this, darkenColor(brand_color));
        }

        // The start page is requested before the launch push is handled, so pushAction's loadUrl
        // comes second and replaces the start page.
        mainWb.loadUrl(url);


        pushData = (HashMap<String, String>)getIntent().getSerializableExtra("pushData");
        pushAction();

        //  하드웨어 가속 설정
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }




    //  카카오 로그인
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Results are routed in a fixed order. The Kakao session claims its own results first;
        // then come request code 999 for Google sign-in and 64206 for Facebook; everything else
        // goes to the camera and file-chooser handling.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {

            return;



            //  Google 처리
        }else if(requestCode == 999){

            // On success, the server auth code is exchanged for an access token on a background
            // task. The client id and secret are read from the google preferences, and their
            // defaults are empty strings.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess()){
                // 1. Get access token from google
                // 2. Send access token to my server
                // 3. Validate access token and get profile of user from my server
                // 4. Login result

                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {

                        try {
                            // The exchange happens only when the sign-in result includes a server
                            // auth code; without one, nothing is loaded.
                            if(result.getSignInAccount().getServerAuthCode()!=null) {

                                GoogleAuthorizationCodeTokenRequest tokenRequest = new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), "https://www.googleapis.com/oauth2/v4/token", preferences.getPreferences(mainCon, "google", "client_id", ""), preferences.getPreferences(mainCon, "google", "client_secret", ""), result.getSignInAccount().getServerAuthCode(), "");
                                GoogleTokenResponse tokenResponse = tokenRequest.execute();

                                final String accessToken = tokenResponse.getAccessToken();


                                // The WebView must be used from the main thread, so the OAuth URL
                                // is posted to the main looper instead of being loaded from the
                                // background task.
                                android.os.Handler mHandler = new Handler(Looper.getMainLooper());
                                mHandler.post(new Runnable() {
                                    public void run() {

                                        // The token goes to the site's /oauth path. getUrlstate
                                        // adds a state parameter, and the isMarge preference
                                        // (default "N") decides the flag passed to it.
                                        String url = dn.getSiteDomain() + "/oauth?code=" + accessToken + dn.getUrlstate("Y".equals(preferences.getPreferences(mainCon, "google", "isMarge", "N")), "google");
                                        mainWb.loadUrl(url);
                                    }
                                });


                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                }.execute();
            }else{
                Toast.makeText(mainCon, R.string.KR_socail_google_error, Toast.LENGTH_SHORT).show();
                dn.dnLog("e", "google status code : " + result.getStatus().getStatusCode());
            }
        }else{

            //  페이스북 로그인 결과
            if(requestCode == 64206){
                // The Facebook callback manager consumes these results, and nothing after this
                // point runs for them.
                callbackManager.onActivityResult(requestCode, resultCode,data );
                return;
            }

            super.onActivityResult(requestCode, resultCode, data);

            // A camera result is resized, saved to the cache folder and uploaded. The upload goes
            // to the profile image when the album type is "join", and to post images otherwise.
            // The bitmap is recycled afterwards to free its memory.
            if (requestCode == CAMERA) {
                if (resultCode == RESULT_CANCELED)  return;
                Uri imgUri = dn.mImageCaptureUri;
                ClsImageUtil imageUtil = new ClsImageUtil(mainCon);
                Bitmap bit = imageUtil.resizeImg(imgUri);

                if (bit != null) {
                    String imgPath = imageUtil.saveBitmapToImg(bit, dn.getCacheFolder());
                    if("join".contentEquals(setting.getAlbumType())) {
                        dnApi.setProfileImgeUpload(imgPath);
                    } else {
                        ArrayList<String> imgList = new ArrayList<String>();
                        imgList.add(imgPath);
                        dnApi.postImgeMultUpload(imgList);
                    }
                    ClsImageUtil.recycle(bit);
                }
            }

            // This file-chooser handling runs for every result that reaches this point, including
            // camera results that were already processed above.
            if (resultCode == RESULT_OK) {

                // for LOLLIPOP (Use camera picture)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dn.dnLog("d", " LOLLIPOP+ ");
                    if (mFilePathCallback == null) {
                        super.onActivityResult(requestCode, resultCode, data);
                    } else {
                        // Turns the stored photo URI into a plain path so the file's size can be
                        // checked: "file:/storage/x.jpg" becomes "/storage/x.jpg". A non-empty
                        // file means the camera wrote a photo.
                        String checkFileName = mCameraPhotoPath == null ? "" : mCameraPhotoPath.replace("file:/", "/");
                        Uri[] results=null;
                        File fl = new File(checkFileName);
                        if(fl.length()>0){
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        } else {
                            // With no photo, the chooser's answer is used: a single data URI if
                            // present, otherwise one Uri per item in the clip data when several
                            // images were picked.
                            String dataString = data.getDataString();
                            if(dataString!=null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            } else {
                                results = new Uri[data.getClipData().getItemCount()];
                                for(int i=0; i<data.getClipData().getItemCount(); i++) {
                                    results[i] = data.getClipData().getItemAt(i).getUri();
                                }
                            }
                        }
                        // The callback is answered and then cleared, because WebView accepts only
                        // one answer per chooser request.
                        mFilePathCallback.onReceiveValue(results);
                        mFilePathCallback = null;
                    }
                } else {
                    dn.dnLog("d", " LOLLIPOP- ");
                    if (mUploadMessage == null) {
                        super.onActivityResult(requestCode, resultCode, data);
                    } else {
                        // The older single-Uri callback accepts null when the intent carries no
                        // data.
                        Uri uri = (data == null) ? null : data.getData();
                        mUploadMessage.onReceiveValue(uri);
                        mUploadMessage = null;
                    }
                }

            } else {
                // For a cancelled or failed result, any pending callback must still be answered,
                // with parseResult or null, or the page's file input stays blocked. Both callbacks
                // are then cleared.
                dn.dnLog("d", "NOT INPUT_FILE_REQUEST_CODE");
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }

                mFilePathCallback = null;
                mUploadMessage = null;
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }


    // 안드로이드 버전별로 받아오는 데이터가 달라 따로 처리
    private Uri getResultUri(Intent data) {
        // Picks the selected file's Uri, or the camera photo when the intent has no data. Before
        // Lollipop, the content Uri is resolved to a real path and turned into a file: URI.
        Uri result = null;
        if(data == null || TextUtils.isEmpty(data.getDataString())) {
            if (mCameraPhotoPath != null) {
                result = Uri.parse(mCameraPhotoPath);
            }
        } else {
            String filePath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getDataString();
            } else {
                filePath = "file:" + UtilRealPath.getRealPath(this, data.getData());
            }
            result = Uri.parse(filePath);

            }
        return result;
    }


    /**
     * Chrome client that ties page events to this activity: progress, console messages,
     * geolocation, file choosing and JavaScript dialogs.
     */
    WbChromeClient webChromeClient = new WbChromeClient(this) {

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            onHideCustomView();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // When the page has no SITE_MEMBER object, the Back probe that onKeyDown sends to the
            // page fails with this console error, so native Back handling runs instead.
            if(consoleMessage.message().contains("SITE_MEMBER is not defined")){
                actionKeyDown();
            }
            return super.onConsoleMessage(consoleMessage);
        }

        public void onProgressChanged(WebView view, int newProgress)  {
            super.onProgressChanged(view, newProgress);
            // Feeds load progress (0–100) to the progress bar that initWeb tinted.
            ActMain.this.progressBar.setProgress(newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation to any origin without asking the user, and the grant is not
            // remembered between requests.
            callback.invoke(origin, true,false);
        }


        // Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Callback 초기화 (중요!)
            ActMain.this.dn.dnLog("d", "For Android Version < 3.0");
            // Stores the callback so onActivityResult can answer it, then opens an image picker.
            ActMain.this.mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(TYPE_IMAGE);
            ActMain.this.startActivityForResult(Intent.createChooser(intent, "File Chooser"), INPUT_FILE_REQUEST_CODE);
        }

        // Android 3.0+
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            // The overloads for newer versions below chain down to the single-argument version,
            // ignoring acceptType and capture.
            ActMain.this.dn.dnLog("d", "For 3.0 <= Android Version < 4.1");
            openFileChooser(uploadMsg);
        }

        // Android 4.1+
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            ActMain.this.dn.dnLog("d", "4.1+");
            openFileChooser(uploadMsg, acceptType);
        }

        // Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            // From Android M on, storage and camera permissions are checked first. If any is
            // missing, the permission dialog is shown unless a rationale applies to all three
            // permissions. Returning false tells WebView that no chooser was opened, and the
            // callback is not kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActMain.this.mainCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActMain.this.mainCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActMain.this.mainCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (!mainAct.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !mainAct.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        ActMain.this.dn.showPermissionDialog( "permission_storage",  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_LOCATION, ActMain.this.lang);
                    }
                    return false;
                }
            }

            // Callback 초기화 (중요!)
            ActMain.this.dn.dnLog("d", "For Android 5.0+");
            // Resolves an earlier callback that was never answered, so the WebView does not stay
            // waiting on it.
            if (ActMain.this.mFilePathCallback != null) {
                ActMain.this.mFilePathCallback.onReceiveValue(null);
            }
            ActMain.this.mFilePathCallback = filePathCallback;
            ActMain.this.mCameraPhotoPath = null;


            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if an app can handle capture and the temp file
            // could be created. Otherwise only the gallery picker is shown.
            if (takePictureIntent.resolveActivity(ActMain.this.getPackageManager()) != null) {

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", ActMain.this.mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ActMain.this.dn.dnLog("d", " Unable to Image File ");
                    ex.printStackTrace();
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Stored with a "file:" prefix so onActivityResult can strip it and check
                    // whether the camera wrote the file.
                    ActMain.this.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            // The gallery picker allows several images; onActivityResult reads them from the clip
            // data.
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The gallery picker is the chooser's main intent, and the camera is added as an extra
            // initial option.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            ActMain.this.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;
        }

        //Creating image file for upload
        private File createImageFile() throws IOException {

            // Creates a uniquely named JPEG in the public Pictures folder. createTempFile adds
            // random digits after the timestamp prefix, so two photos in the same second do not
            // collide.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

            return imageFile;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {


            // Shows JavaScript alerts in the app's own dialog. The page's script stays paused
            // until result.confirm is called from the button, so the confirm listener must always
            // resolve the result.
            ActMain.this.dnDialog.setTitle(ActMain.this.getString(R.string.app_name));
            ActMain.this.dnDialog.setBody(message);
            ActMain.this.dnDialog.hideCancleBtn();
            ActMain.this.dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    ActMain.this.dnDialog.closeDialog();
                    result.confirm();
                }
            });
            ActMain.this.dnDialog.showDialog();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {

            // Maps the dialog's two buttons to cancel and confirm on the JsResult. Returning true
            // tells the WebView that the app shows the dialog itself.
            ActMain.this.dnDialog.setTitle(ActMain.this.getString(R.string.app_name));
            ActMain.this.dnDialog.setBody(message);
            ActMain.this.dnDialog.btnCancle.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    ActMain.this.dnDialog.closeDialog();
                    result.cancel();
                }
            });
            ActMain.this.dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    ActMain.this.dnDialog.closeDialog();
                    result.confirm();
                }
            });
            ActMain.this.dnDialog.showDialog();
            return true;
        }
    };





    // Back 버튼 클릭시
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back behaves differently on the app's own site. The stored siteDomain preference
        // defaults to "No URL". If the WebView has no URL yet, the resulting exception is caught
        // and checkSitedomain stays false.
        boolean checkSitedomain = false;
        try {
            ClsPreferences preferences = new ClsPreferences(mainCon);
            checkSitedomain = mainWb.getUrl().contains(preferences.getPreferences(mainCon, "appData", "siteDomain", "No URL"));
        }catch (Exception e){
            e.printStackTrace();
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(checkSitedomain){
                // On a site page, the page's SITE_MEMBER script decides what Back does. If the
                // script is missing, onConsoleMessage falls back to actionKeyDown.
                mainWb.loadUrl("javascript:SITE_MEMBER.isDialogOpen()");
            }else {
                actionKeyDown();
            }
        }

        // Returns false for every key, including Back, which leaves further handling to the
        // system.
        return false;
    }



    /**
     * A fragment registers this listener to take over Back presses; while it is set, the default
     * Back handling is skipped.
     */
    private FragBackPressedListener mFragBackPressedListener;
    public void setOnKeyBackPressedListener(FragBackPressedListener listener) {
        mFragBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {

        if (mFragBackPressedListener != null) {
            mFragBackPressedListener.onBackKey();
        }
        else {
            super.onBackPressed();
        }
    }



    /**
     * Native Back handling, posted to the WebView's thread. It works through a priority order:
     * first close an open URL_FRAG fragment, then close the tab-bar popup, then go back in the
     * WebView history, and finally hand over to backPressClose, which handles leaving the app.
     */
    public void actionKeyDown(){

        try {
            mainWb.post(new Runnable() {
                @Override
                public void run() {
                    // 현재 호출된 Fragment가 있는지 확인
                    if (getFragmentManager().findFragmentByTag("URL_FRAG") != null) {
                        onBackPressed();
                    }

                    // 현재 호출된 탭바 옵션메뉴 Popup이 있는지 확인
                    else if (tabbar_option_menu.getVisibility() == View.VISIBLE) {
                        tabbar_option_menu.setVisibility(View.GONE);
                        option_menu_click_another_space.setVisibility(View.GONE);
                    }
                    else if ( mainWb != null ) {
                        if( mainWb.canGoBack() && mainWb.getUrl() != null){
                            // Drops the last character of the current URL and checks whether the
                            // site domain contains it. For example, a current URL equal to the
                            // site domain plus a trailing "/" counts as the main page, so Back
                            // goes to backPressClose instead of going back in history.
                            boolean is_mainUrl = dn.getSiteDomain().contains( mainWb.getUrl().substring(0, mainWb.getUrl().length() - 1 ) );
                            if( !is_mainUrl ) {
                                mainWb.goBack();
                            }
                            else {
                                backPressClose.onBackPressedMain();
                            }
                        }
                        else {
                            backPressClose.onBackPressedMain();
                        }
                    } else {
                        backPressClose.onBackPressedMain();
                    }
                }
            });
        } catch(Exception e) {
            // If posting to the WebView fails, for example while mainWb is null, the activity is
            // closed.
            e.printStackTrace();
            finish();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSION_REQUEST_SAVE_PHOTO_STORAGE) {
            // Only a refusal of the photo-saving request is reported to the user. Granting it does
            // not reopen the menu.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ClsDn.showToast(mainCon, "사진 저장기능을 사용하기 위해서는 외부저장소 접근 권한이 필요합니다.");
            }
        }
    }




    /**
     * Fills the consent panel with localized texts. Cancelling closes the app. Confirming needs
     * both boxes ticked; it then stores "Y" and hides the panel. dnApi.getPrivacyPolicy receives
     * the panel and both message views to fill in the policy texts.
     */
    private void showPrivacyPolicy(){
        LinearLayout privacyPolicy = (LinearLayout)findViewById(R.id.privacyPolicy);
        final CheckBox personalCheckBox = (CheckBox)findViewById(R.id.personalCheckBox);
        final CheckBox locationCheckBox = (CheckBox)findViewById(R.id.locationCheckBox);
        Button policyCancleButton = (Button)findViewById(R.id.policyCancleButton);
        Button policyConfirmButton = (Button)findViewById(R.id.policyConfirmButton);
        TextView personalText = (TextView)findViewById(R.id.personalText);
        personalText.setText(lang.getLang("privacy_policy_personal_text"));
        TextView personalConfirmText = (TextView)findViewById(R.id.personalConfirmText);
        personalConfirmText.setText(lang.getLang("privacy_policy_personal_confirm_text"));
        TextView locationText = (TextView)findViewById(R.id.locationText);
        locationText.setText(lang.getLang("privacy_policy_location_text"));
        TextView locationConfirmText = (TextView)findViewById(R.id.locationConfirmText);
        locationConfirmText.setText(lang.getLang("privacy_policy_location_confirm_text"));
        TextView personalMessage = (TextView)findViewById(R.id.personalMessage);
        TextView locationTMessage = (TextView)findViewById(R.id.locationTMessage);

        policyCancleButton.setText(lang.getLang("privacy_policy_cancle"));
        policyConfirmButton.setText(lang.getLang("privacy_policy_confirm"));

        policyCancleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        policyConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming with either box unticked only shows a toast, and the panel stays
                // open.
                if(personalCheckBox.isChecked() && locationCheckBox.isChecked()){
                    new ClsSetting(mainCon).setPrivacyPolicy("Y");
                    privacyPolicy.setVisibility(View.GONE);
                }else{
                    Toast.makeText(mainCon, lang.getLang("privacy_policy_confirm_msg"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dnApi.getPrivacyPolicy(privacyPolicy, personalMessage, locationTMessage);
    }



    /**
     * Shows a blocking dialog that cannot be cancelled or dismissed by touching outside it. The
     * user must either retry, which runs initMainStep1 again, or close the app.
     */
    private void showNetworkCheckDialog(){
        final Dialog dialog = new Dialog(mainCon);
        LayoutInflater inflater = (LayoutInflater) mainCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.network_check, new RelativeLayout(mainCon), false);
        TextView pushMsgTitle = (TextView)layout.findViewById(R.id.pushMsgTitle);
        TextView networkStatusRestartBtn = (TextView)layout.findViewById(R.id.networkStatusRestartBtn);
        TextView networkStatusEndBtn = (TextView)layout.findViewById(R.id.networkStatusEndBtn);
        pushMsgTitle.setText(lang.getLang("network_status_check"));
        networkStatusRestartBtn.setText(lang.getLang("network_status_restart"));
        networkStatusEndBtn.setText(lang.getLang("network_status_end"));

        networkStatusRestartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                initMainStep1();
            }
        });
        networkStatusEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);   //  다이얼로그 제목(label) 부분 삭제
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        dialog.show();
    }


    /**
     * Hands WebView downloads to the system DownloadManager, which shows a notification when the
     * file is finished and saves it to the public Downloads folder under a name guessed from the
     * URL, content disposition and MIME type.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                dn.dnLog("e", url + "\n" + contentLength + "\n" +contentDisposition+"\n" +mimetype);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // The WebView's cookies for the URL are copied into the request so that downloads
                // requiring a login still work.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.setDescription(getResources().getString(R.string.app_name));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), R.string.KR_toast_download, Toast.LENGTH_LONG).show();
            } catch(Exception e){
                // If enqueueing fails and the write permission is missing, the user is asked for
                // it with request code 110. The download is not retried, so the user has to start
                // it again.
                if (ContextCompat.checkSelfPermission(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ActMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    } else {
                        // No explanation needed, we can request the permission.
                        Toast.makeText(getBaseContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions(ActMain.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                    }
                }
            }
        }
    };



    /**
     * Listens for connectivity changes through NetworkStatusCheck. The receiver object is reused
     * if it already exists, and onDestroy unregisters it.
     */
    private void setBackgroundNetworkStatus(){
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if(receiver == null) receiver = new NetworkStatusCheck();
        registerReceiver(receiver,networkIntentFilter);
    }

    /**
     * Does nothing below Lollipop. On newer versions, the window must draw the system bar
     * backgrounds and must not be translucent for setStatusBarColor to take effect.
     */
    public static void setStatusBarColor(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(statusColor);
        }
    }

    /**
     * Lowers the HSV brightness to 80% and keeps hue and saturation. For example, pure red
     * (255,0,0) becomes (204,0,0).
     */
    @ColorInt int darkenColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }



    /**
     * The channel id comes from resources and its name and description from ClsLang. Maximum
     * importance lets notifications appear as heads-up alerts.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel( ){
        String CHANNEL_ID = getString(R.string.notificaation_channel_id);
        String CHANNEL_NAME = lang.getLang("notification_channel_name");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannelMessage = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MAX);

        notificationChannelMessage.setDescription(lang.getLang("notification_channel_setting"));
        notificationChannelMessage.enableLights(true);
        notificationChannelMessage.setLightColor(Color.GREEN);
        notificationChannelMessage.enableVibration(true);
        // The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate 200,
        // wait 100, vibrate 200.
        notificationChannelMessage.setVibrationPattern(new long[]{100, 200, 100, 200});
        notificationChannelMessage.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(notificationChannelMessage);

    }




}
