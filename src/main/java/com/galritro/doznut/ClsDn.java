/*
 * Bundles helper routines that the app's screens call through one object built around a Context:
 * logging, network and storage checks, screen changes, toasts, hashing and encoding,
 * permission-gated photo picking, launcher badge updates and rewriting of URLs for the embedded
 * web view. Several methods reach the main screen through the static ActMain.mainAct or
 * ActMain.mainWb, and some skip their work when mainAct is null. Others cast the stored Context to
 * ActMain, so they need an instance built from that activity. Static fields hold state shared
 * across instances: the reused toast and its layout, the URI of the pending camera capture, and
 * the last image URL fetched by the nested download task.
 */
package com.galritro.doznut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ClsDn {

    /**
     * Context every instance method uses for system services, resources and permission checks; it
     * is set once in the constructor.
     */
    private Context dnCon = null;

    /**
     * Folder name appended to a storage root by getCacheFolder; the leading and trailing slashes
     * let it be concatenated directly and let file names follow it.
     */
    public static String tempDir = "/.Dn/";

    public ClsDn(Context context) {

        if (this.dnCon == null) {
            this.dnCon = context;
        }

        // Settings helper built from the same Context; checkPersonalDomain reads the device code
        // from it.
        setting = new ClsSetting(dnCon);
    }

    /**
     * Static so that one Toast is reused across calls, which lets a new message replace the text
     * of the one on screen instead of queueing another toast.
     */
    private static Toast mToast = null;
    private static View customToastLayout = null;

    ClsSetting setting = null;

    public String getSiteDomain() {

        // Returns the stored domain, or an empty string when none has been saved; getUrlstate and
        // checkPersonalDomain build on this value.
        ClsPreferences clsPreferences = new ClsPreferences(dnCon);
        String siteDomain = clsPreferences.getPreferences(dnCon, "appData", "siteDomain", "");

        return siteDomain;
    }

    public String getApiUrl() {

        String API_URL = "";
        String server = dnCon.getString(R.string.app_server);

        // The string resource app_server picks the host, and only the exact value "real" selects
        // the first one; any other value selects the second.
        if ("real".contentEquals(server)) {
            API_URL = "https://api.real-server.example";
        } else {
            API_URL = "http://api.test-server.example";
        }

        return API_URL;
    }

//    도즈넛 로그
    public void dnLog(String logKind , String logMsg) {
        // On Android, frames 0 to 2 belong to the stack walk, Thread.getStackTrace and dnLog
        // itself, so index 3 names the caller whose class, method and line prefix the message. The
        // class name is cut after its last dot, so "a.b.ActMain" becomes "ActMain".
        String clsNm = Thread.currentThread().getStackTrace()[3].getClassName();
        final String CLASSNAME = clsNm.substring(clsNm.lastIndexOf(".") + 1);
        final String METHODNAME = Thread.currentThread().getStackTrace()[3].getMethodName();
        final int LINENUMBER = Thread.currentThread().getStackTrace()[3].getLineNumber();

        // A logKind other than e, d, i, w or v matches no case, and nothing is logged.
        switch (logKind) {
            case "e" :
                Log.e("cocoa", "[" + CLASSNAME + "." + METHODNAME + "():" + LINENUMBER + "]" + logMsg);
                break;
            case "d" :
                Log.d("cocoa", "[" + CLASSNAME + "." + METHODNAME + "():" + LINENUMBER + "]" + logMsg);
                break;
            case "i" :
                Log.i("cocoa", "[" + CLASSNAME + "." + METHODNAME + "():" + LINENUMBER + "]" + logMsg);
                break;
            case "w" :
                Log.w("cocoa", "[" + CLASSNAME + "." + METHODNAME + "():" + LINENUMBER + "]" + logMsg);
                break;case "v" :
                Log.v("cocoa", "[" + CLASSNAME + "." + METHODNAME + "():" + LINENUMBER + "]" + logMsg);
                break;
        }
    }

//    네트워크 상태 확인
    public Boolean getNetworkConnectionStatus() {

        Boolean result = false;
        Boolean isWiFi = false;
        Boolean isData = false;

        // Only the Wi-Fi and mobile network types are queried; the result is true when either
        // reports connected, and a null NetworkInfo for a type counts as not connected.
        ConnectivityManager manager = (ConnectivityManager) dnCon.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null) {
            isWiFi = wifi.isConnected();
        }
        NetworkInfo data = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (data != null) {
            isData = data.isConnected();
        }
        if (isWiFi || isData) {
            result = true;
        }

        return result;
    }

//    어플 종료
    public void finishApp() {
        // Does nothing when no main activity is registered in the static field.
        ActMain act = (ActMain) ActMain.mainAct;

        if (act != null) {
            act.finish();
        }
    }

//    미디어 스캔
    public static MediaScannerConnection mediaScanner = null;
    public void mediaScan(File file) {

        try {
            // Asks the media scanner, by broadcast, to index the single file so that galleries can
            // see it; any exception is printed and swallowed.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            dnCon.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//    도즈넛 캐쉬 폴더
    @SuppressLint("SdCardPath")
    public String getCacheFolder() {

        String rootDir = "";

        // 저장할 경로를 맨 뒤에 "/"를 포함하여 입력
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // When external storage is not mounted, the path falls back to the system root
            // directory. In either case the result ends with a slash so that callers can append a
            // file name.
            rootDir = Environment.getRootDirectory().getAbsolutePath() + tempDir;
        } else {
            rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + tempDir;
        }

//        저장할 폴더 존재여부 검색 후 폴더 생성작업
        File rootCheck = new File(rootDir);

        if (!rootCheck.exists()) {
            // mkdir creates only the last level, so this relies on the storage root already
            // existing; its boolean result is not checked.
            rootCheck.mkdir();
        }

        return rootDir;
    }

//    실행 로딩페이지 보여주기
    public void showLoading() {
        // Looks the loading view up on the main activity each time, so it does nothing when
        // mainAct is null.
        ActMain act = (ActMain) ActMain.mainAct;

        if (act != null) {
            LinearLayout launchLoading = (LinearLayout) act.findViewById(R.id.launchLoading);
            launchLoading.setVisibility(View.VISIBLE);
        }
    }

//    실행 로딩페이지 숨기기
    public void hideLoading() {
        ActMain act = (ActMain) ActMain.mainAct;

        if (act != null) {
            LinearLayout launchLoading = (LinearLayout) act.findViewById(R.id.launchLoading);
            launchLoading.setVisibility(View.GONE);
        }
    }

//    화면 이동
    public void moveActivity(final Activity con , final Class cls) {

        // The slide-in-bottom animation is applied to the calling activity right after
        // startActivity, which is where overridePendingTransition takes effect.
        Intent icnt = new Intent(con, cls);
        con.startActivity(icnt);
        con.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

//    화면 이동 - 데이터 포함
    public void moveActivityDatas(final Activity con , final Class cls, final HashMap<String, String> datas ) {

        // Every entry becomes a String extra under its own key; datas must not be null, and an
        // empty map starts the screen with no extras.
        Intent icnt = new Intent(con, cls);

        for (Map.Entry<String, String> entry : datas.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            icnt.putExtra(key, value);
        }

        con.startActivity(icnt);
        con.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
    }

//    토스트 메세지
    public static void showToast(Context con, String message) {

        // Built from the application context so that the static toast does not hold on to an
        // Activity; it sits at the bottom, offset 200 pixels upward, and stays for the short
        // duration.
        if (mToast == null) {

            mToast = new Toast(con.getApplicationContext());
            mToast.setGravity(Gravity.BOTTOM, 0, 200);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        // Inflated once and kept for later calls, so each later call only replaces the text in
        // toast_text.
        if (customToastLayout == null) {

            LayoutInflater inflater = (LayoutInflater) con.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            customToastLayout = inflater.inflate(R.layout.custom_toast, null, false);
            mToast.setView(customToastLayout);
        }

        TextView textView = (TextView) customToastLayout.findViewById(R.id.toast_text);
        textView.setText(message);
        mToast.show();
    }

//    베이스 64 인코딩 변환
    public String getBase64encode(final String txt) {
        // Encodes with the platform default charset; the DEFAULT flag wraps the output every 76
        // characters and ends it with a newline.
        String result = Base64.encodeToString(txt.getBytes(), Base64.DEFAULT);
        return result;
    }

//    베이스 64 디코딩 변환
    public String getBase64decode(final String txt) {
        // Decodes with the DEFAULT flag and builds the String with the platform default charset,
        // which reverses getBase64encode when both sides use the same charset.
        String result = new String(Base64.decode(txt, Base64.DEFAULT));
        return result;
    }

//    암호 sha512 형식으로 변경
    public String encryptSha512(final String userPassword) {

        // Returns the SHA-512 digest as 128 lowercase hex characters. If the algorithm is
        // unavailable, the exception is printed and the empty string is returned.
        String tempPassword = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(userPassword.getBytes());

            byte byteData[] = md.digest();
            for (int i = 0; i < byteData.length; i++) {
                // toHexString of a negative byte sign-extends, so -100 gives "ffffff9c", and
                // keeping the last two characters yields "9c". A small value such as 5 gives "5",
                // which the loop pads to "05".
                String hex = Integer.toHexString(new Byte(byteData[i]).intValue());
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hex = hex.substring(hex.length() - 2);
                tempPassword += hex;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return tempPassword;
    }

//    사진 선택 다이얼로그
    public void showSelCameraAlbumDialog(final Activity act , final String type) {

        // The album type is saved through ClsSetting before the dialog opens, so the album screen
        // or the capture result can read it later.
        final ClsDn dn = this;
        ClsSetting setting = new ClsSetting(dnCon);
        setting.setAlbumType(type);

        final Dialog dialog = new Dialog(act);
        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_select_camera_album, new RelativeLayout(act), false);
        LinearLayout customSelectAlbum = (LinearLayout)layout.findViewById(R.id.custom_select_album);
        TextView customSelectAlbumText = (TextView)layout.findViewById(R.id.custom_select_album_text);
        LinearLayout customSelectCamera = (LinearLayout)layout.findViewById(R.id.custom_select_camera);
        TextView customSelectCameraText = (TextView)layout.findViewById(R.id.custom_select_camera_text);

        final ClsLang lang = new ClsLang(act);
        customSelectAlbumText.setText(lang.getLang("custom_select_album_text"));
        customSelectCameraText.setText(lang.getLang("custom_select_camera_text"));

        customSelectAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On Android 6 and later, the album needs both storage permissions. While
                    // either is missing, the dialog stays open, so the user taps again once access
                    // has been granted.
                    if ((dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

                        // When the system would not show a rationale for either permission, which
                        // covers the first request as well as a permanent denial, an explanation
                        // dialog with request code 11 comes first; otherwise the request goes out
                        // directly.
                        if ( !((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ) {
                            showPermissionDialog("permission_storage", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11, lang);
                        } else {
                            ActivityCompat.requestPermissions((ActMain) dnCon, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                        }
                    } else {

                        dialog.dismiss();
                        dn.moveActivity(act, ActAlbumList.class);
                        act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
                    }
                } else {
                    dialog.dismiss();
                    dn.moveActivity(act, ActAlbumList.class);
                    act.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
                }
            }
        });
        customSelectCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The camera path also needs the CAMERA permission and uses request code 12,
                    // so the permission result can tell the two actions apart.
                    if ((dnCon.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (dnCon.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (dnCon.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {

                        if ( !((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !((ActMain)dnCon).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ) {
                            showPermissionDialog("permission_camera", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 12, lang);
                        } else {
                            ActivityCompat.requestPermissions((ActMain) dnCon, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 12);
                        }
                    } else {

                        dialog.dismiss();
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String dateStr = sdf.format(date);
                        // Names the photo after the current time to the second, for example dn_
                        // followed by yyyyMMdd_HHmmss and .jpg; two captures in the same second
                        // share a name.
                        String imageName = "dn_" + dateStr + ".jpg";

                        mImageCaptureUri = Uri.fromFile(new File(dn.getCacheFolder(), imageName));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mImageCaptureUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", new File(dn.getCacheFolder(), imageName));
                        }

                        // The camera app writes the full image to this URI. The URI is also kept
                        // in the static mImageCaptureUri, so the activity that receives request
                        // code 100 can locate the file.
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                        act.startActivityForResult(intent, 100);
                    }
                } else {
                    dialog.dismiss();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String dateStr = sdf.format(date);
                    String imageName = "dn_" + dateStr + ".jpg";

                    mImageCaptureUri = Uri.fromFile(new File(dn.getCacheFolder(), imageName));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mImageCaptureUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", new File(dn.getCacheFolder(), imageName));
                    }

                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    act.startActivityForResult(intent, 100);
                }
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);

        // Because the dialog is not cancelable, the back key would otherwise leave it open, so
        // this listener dismisses it. Returning false lets the event continue to other handlers.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dialog.dismiss();
                }
                return false;
            }
        });

        dialog.show();
    }

    /**
     * URI of the photo the camera is asked to write. It is shared statically between the capture
     * request and whatever code handles its result.
     */
    public static Uri mImageCaptureUri = null;

//    숫자 두자리
    public String getNumberFormat(final int num) {

        // Pads to two digits, so 7 becomes "07" and 12 stays "12". The check is only num < 10, so
        // a negative such as -3 becomes "0-3", and numbers of three or more digits are not
        // shortened.
        String _num = String.valueOf(num);

        if (num < 10) {
            _num = "0" + _num;
        }

        return _num;
    }

//    단말 정보
    public HashMap<String, String> getDeviceInfo() {

        TelephonyManager telephonyManager = (TelephonyManager)dnCon.getSystemService(Context.TELEPHONY_SERVICE);
        HashMap<String, String> deviceInfo = new HashMap<>();
        // Concatenating with "" turns a null operator name into the string "null"; the other
        // values come straight from Build constants.
        deviceInfo.put("product", telephonyManager.getNetworkOperatorName() + "");
        deviceInfo.put("model", android.os.Build.MODEL);
        deviceInfo.put("serial", android.os.Build.SERIAL);
        deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);
        deviceInfo.put("version", String.valueOf(android.os.Build.VERSION.SDK_INT));

        return deviceInfo;
    }

//     뱃지 카운트 갱신
    public void updateIconBadge(String type , Context con, int notiCnt) {

        // Sends a badge-count broadcast carrying the count, the package and the launcher activity
        // class; launchers that listen for this action draw the number on the app icon.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        // 뱃지에 뜨는 숫자
        intent.putExtra("badge_count", notiCnt);

        // 뱃지 - 생성할 Context의 패키지 이름
        // com.example.test 형식
        intent.putExtra("badge_count_package_name", con.getPackageName());

        // 뱃지 - 생성할 Context의 런처클래스 이름
        // com.example.test.MainActivity 형식
        intent.putExtra("badge_count_class_name", getLauncherClassName(con));

        // 설정된 Context로 브로드 캐스트함
        con.sendBroadcast(intent);

        try {

            // Also records the count in the tab bar when it exists; any exception from doing so is
            // printed and swallowed, so it does not undo the broadcast.
            if (Include_Tabbar.include_Tabbar != null) {
                Include_Tabbar.include_Tabbar.saveBadgecnt(type, notiCnt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the activities in this package that handle MAIN with the LAUNCHER category and
     * returns the first one's class name, or an empty string when none match.
     */
    private String getLauncherClassName(Context con) {
        PackageManager packageManager = con.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(con.getPackageName());
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            return resolveInfoList.get(0).activityInfo.name;
        }

        return "";
    }

//    도즈넛 인증코드 생성
    public String createSecurityCode() {

        // Builds a code from the current time: the day, hour and year, then the hour, year and
        // month, placed around two fixed words. The text is SHA-512 hashed and then Base64
        // encoded, so calls made within the same clock hour of the same day return the same value.
        long now = System.currentTimeMillis();
        Date date = new Date(now);

        SimpleDateFormat dateFormat1 = new SimpleDateFormat("HHyyyyMM", Locale.KOREA);
        String date1 = dateFormat1.format(date);

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("ddHHyyyy", Locale.KOREA);
        String date2 = dateFormat2.format(date);

        String temp = "doz" + date2 + "studio" + date1;

        String result = getBase64encode(encryptSha512(temp));

        return result;
    }

//    url 퍼스널 도메인 체크
    public String checkPersonalDomain(String _url) {

        // Any input that contains "null" anywhere is treated as empty and replaced with the site
        // domain plus the device-code query, taken from the settings field.
        Boolean isPersonal = false;
        String url = _url;
        String uri = _url;

        if (url.contains("null")) {
            url = "";
        }

        if (url.equals("")) {
            url = getSiteDomain() + "/?app_device_code=" + setting.getDeviceCode();
            uri = url;
        }

        // From here on, this local ClsSetting shadows the field; it supplies the list of personal
        // domains as a JSON array string.
        ClsSetting setting = new ClsSetting(dnCon);
        String list = setting.getPersonalDomainList();

        String lowerUrl = url.toLowerCase();

        // A path that starts with "/" is treated as personal and returned unchanged, with no
        // scheme added.
        if (uri.startsWith("/")) {
            isPersonal = true;
        } else if ( !"".contentEquals(list) ) {
            try {
                JSONArray listArray = new JSONArray(list);

                for(int i=0; i<listArray.length(); i++)
                {
                    String domain = listArray.getString(i);
//              대소문자 구분 없이 비교
                    domain = domain.toLowerCase();
                    dnLog("d" , url + " => " + domain);

                    if (lowerUrl.contains( domain )) {
                        uri = url.replaceAll("(?i)" + Pattern.quote(domain), "");
                        uri = uri.replaceAll("(?i)https://", "");
                        uri = uri.replaceAll("(?i)http://", "");
                        isPersonal = true;
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!isPersonal && (!uri.startsWith("http://") && !uri.startsWith("https://"))) {

            uri = "http://" + uri;
        }

        dnLog("d", uri);

        return uri;
    }

//    날짜 구하기
    public String getDate(String pattern) {

        // Formats the current time with the caller's SimpleDateFormat pattern in the device
        // locale; an invalid pattern throws IllegalArgumentException.
        SimpleDateFormat sdfNow = new SimpleDateFormat(pattern, Locale.getDefault());
        long time = System.currentTimeMillis();
        String formatDate = sdfNow.format(time);

        return formatDate;
    }

//    패키지 가져오기
    public PackageInfo getPackageInfo() {

        // Returns null if the package manager cannot find this app's own package, so callers must
        // check for null.
        PackageInfo packageInfo = null;

        try {
            packageInfo = dnCon.getPackageManager().getPackageInfo(dnCon.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

//    키보드 닫기
    public void hideKeyboard() {

        // Uses the window token of the main web view, so ActMain.mainWb must be set before this is
        // called.
        InputMethodManager manager = (InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(ActMain.mainWb.getWindowToken(), 0);

    }

//    키보드 열기
    public void showKeyboard() {
        // Shows the keyboard for whichever view currently has focus on the main activity; it does
        // nothing when mainAct is null.
        ActMain act = (ActMain) ActMain.mainAct;

        if (act != null) {
            InputMethodManager inputManager =(InputMethodManager) dnCon.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(act.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }

//    id 값으로 color값 얻기
    public int getColor(Context con, int id) {

        int color = 0;

        // Context.getColor exists only from API 23, and older releases fall back to the Resources
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = con.getColor(id);
        } else {
            color = con.getResources().getColor(id);
        }

        return color;
    }

//    id 값으로 drwable값 얻기
    public Drawable getDrawable(Context con, int id) {

        Drawable drawable = null;

        // Context.getDrawable exists only from API 21, and older releases use the Resources
        // variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = con.getDrawable(id);
        } else {
            drawable = con.getResources().getDrawable(id);
        }

        return drawable;
    }

//    현재 페이지로 돌아가기 위한 state 만들기
    public String getUrlstate(final boolean isMerge, final String form) {

        // Removes the site domain from the web view's current URL and percent-encodes the rest, so
        // its slashes, question marks and ampersands cannot clash with the pipe-separated state.
        // For example, "/board?id=3" with form "join" gives "&state=%2Fboard%3Fid%3D3|join", and a
        // merge call appends "|merge".
        String back_url = Uri.encode(ActMain.mainWb.getUrl().replace(getSiteDomain(), ""));
        String state = "";

        if (isMerge) {
            state = String.format("&state=%s|%s|%s", back_url, form, "merge");
        } else {
            state = String.format("&state=%s|%s", back_url, form);
        }

        return state;
    }

//    단말 기기 언어 확인
    public String getLanguage() {

        // Returns the language code of the configuration locale, such as "ko" or "en", without the
        // region.
        Locale systemLocale = dnCon.getResources().getConfiguration().locale;
        String strLanguage = systemLocale.getLanguage();

        return strLanguage;
    }

//    퍼미션 확인 다이얼로그
    public void showPermissionDialog(final String msg, final String[] permission, final int requestCode, final ClsLang lang) {

        // The message and the button label are looked up through ClsLang by key. Tapping the only
        // button issues the permission request with the given request code, and because the dialog
        // cannot be cancelled, that tap is the only way out.
        new AlertDialog.Builder(dnCon).setMessage(lang.getLang(msg)).setCancelable(false).setNegativeButton(lang.getLang("dialog_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(((ActMain) dnCon), permission, requestCode);
            }
        }).show();
    }

//    object객체 empty확인
    public boolean isEmpty(Object s) {
        // Strings count as empty when they are blank after trimming, and Maps, Lists and object
        // arrays count as empty when they have no elements. Every other type, including Sets and
        // primitive arrays, is reported as not empty.
        if (s == null) {
            return true;
        }
        if ((s instanceof String) && (((String) s).trim().length() == 0)) {
            return true;
        }
        if (s instanceof Map) {
            return ((Map)s).isEmpty();
        }
        if (s instanceof List) {
            return ((List)s).isEmpty();
        }
        if (s instanceof Object[]) {
            return (((Object[]) s).length == 0);
        }
        return false;
    }

//    비트맵 반환
    public static class NetworkImageBitmapReturn extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads one image from the URL passed to execute and hands the bitmap to the
         * DoznutInterface callback for the view id. The action string selects the addImage or
         * changeImage callback.
         */
        Bitmap bm;
        /**
         * Static, so it is shared by all tasks: the last URL that a "change" task decoded
         * successfully.
         */
        static String old_image = "";
        String actionStr;
        int viewId;
        private DoznutInterface doznutInterface;

        /**
         * With this constructor viewId stays 0, so the callback receives 0 as its view id.
         */
        public NetworkImageBitmapReturn(DoznutInterface doznutInterface, String actionStr) {
            this.doznutInterface = doznutInterface;
            this.actionStr = actionStr;
        }

        public NetworkImageBitmapReturn(DoznutInterface doznutInterface, String actionStr, int viewId) {
            this.doznutInterface = doznutInterface;
            this.actionStr = actionStr;
            this.viewId = viewId;
        }

        @Override
        protected Bitmap doInBackground(String... args) {

            try {

                // A "change" request for the same URL as the last successful change skips the
                // download. The action becomes "old", which matches no case after the download, so
                // no callback runs.
                if ("change".equals(actionStr) && old_image.equals(args[0])) {
                    actionStr = "old";
                } else {
                    URL url = new URL(args[0]);
                    InputStream is = url.openStream();
                    bm = BitmapFactory.decodeStream(is);
                    is.close();
                    // The URL is remembered only after a bitmap is decoded, so a failed download
                    // is retried on the next change.
                    if (bm != null && "change".equals(actionStr)) old_image = args[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns null when the download or the decoding fails; the error is printed, and the
            // callback still receives null for "add" and "change".
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            try {

                // Runs on the UI thread after the download. Exceptions thrown by the callbacks are
                // caught and printed here, so a failing callback does not crash the app.
                switch (actionStr) {
                    case "add" :
                        doznutInterface.addImage(viewId, bitmap);
                        break;
                    case "change" :
                        doznutInterface.changeImage(viewId, bitmap);
                        break;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
