package dalnevan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtains the GCM registration ID and keeps it in preferences and on the server.
 */
public class GcmMethod {
	private GoogleCloudMessaging _gcm;
	public String gcmId;

	// 구글 클라우드 메시징 전송시 설정 등록된 SENDER_ID를 입력합니다.
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private Context gcmCon = null;
	private ClsDn dn = null;
	private ClsDnApi dnApi = null;

	public GcmMethod(Context c) {
		// The fields are always null here, so each one is set from c.
		if ( gcmCon == null ) gcmCon = c;
		if ( dn == null ) dn = new ClsDn(c);
		if ( dnApi == null ) dnApi = new ClsDnApi(c);
		
	}

	/**
	 * GCM에 연결하고자 할때 접근하는 가장 우선된 함수 입니다.
	 * GCM사용 가능 여부를 확인하고 사용 가능시 로컬에 저장된 gcmId를 불러온 뒤 백그라운드에서 GCM ID를 등록합니다.
	 * @return boolean
	 */
	public Boolean initGcm() {
		Boolean returnBoolean = false;
		// When the Play Services error is recoverable, checkPlayServices casts gcmCon to Activity,
		// so the context must be an Activity in that case.
		if (checkPlayServices()) {
			_gcm = GoogleCloudMessaging.getInstance(gcmCon);

			// Loads the stored ID first, or "" if none. Registration still runs on every call.
			gcmId = getRegistrationId();

			dn.dnLog("d", "initGcmOK - " + gcmId + " /// " + _gcm.toString());

			registerInBackground();// 백그라운드 처리(gcm id 생성)
			returnBoolean = true;
		}

		return returnBoolean;
	}

	/**
	 * registerInBackground는 GCM id 생성을 AsyncTask로써 수행 합니다. 반드시 독립된 Thread에서
	 * 수행되어야만 합니다. (네트워크 작업은 메인쓰레드에서 허용하지 않음)
	 */
	private void registerInBackground() {

		// 독립된 작업 단위로 처리하기 위해 AsyncTask 사용
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			// 등록 실패 안내를 메인쓰레드에서 띄우기 위한 표시
			private boolean showFailToast = false;

			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				 JSONObject logJsonObj = new JSONObject(); //에러로그 전송시
                 int gcmId_cnt = 0;
				try {

					dn.dnLog("d", "doInBackgroundOK1");

					// GoogleCloudMessaging 인스턴스를 가져옵니다.
					if (_gcm == null) {
						_gcm = GoogleCloudMessaging.getInstance(gcmCon.getApplicationContext());
					}

					// Tries up to 10 registrations, sleeping 300 ms between attempts (about 2.7 s
					// of sleep in total). The 10th failure sends an error log and leaves the loop.
					while (true) {
                        logJsonObj = new JSONObject(); //에러로그 전송시
                     	// GCM에 등록(인증)하여, GCM ID를 부여 받습니다.
                        try{
                            gcmId = _gcm.register(SENDER_ID);
                            msg = "Device registered, registration ID=" +gcmId;
                            break;

                        }catch (Exception e) {
                            gcmId_cnt++;
                            e.printStackTrace();
                            if(gcmId_cnt == 10){
                                // gcm 등록 에러로그 전송
                                try {
                                    logJsonObj.put("type", "app_gcmError"); // gcm 에러
                                    String error = e.getMessage() + "\n";
                                    for (StackTraceElement trace : e.getStackTrace()) {
                                        error += trace.toString() + "\n";
                                    }
                                    logJsonObj.put("error_log", error);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                dnApi.setError(logJsonObj);
                                // gcmId is never null here, because initGcm set it from
                                // getRegistrationId. The toast is shown only when no earlier ID is
                                // stored either.
                                showFailToast = gcmId.equals("");
                                break;

                            }

                            Thread.sleep(300);

                        }
					}


					dn.dnLog("d", "doInBackgroundOK");

					// 생성된 GCM ID가 있다면 로컬에 저장해 둡니다.
					if (!dn.isEmpty(gcmId)) {
						dnApi.setGcmId(gcmId);
						storeRegistrationId(gcmId);
					}

				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
					// 네트워크 또는 기타 이유로 GCM ID발급이
					// 실패하였을 시, 적절한 처리를 해야한다.
					ex.printStackTrace();
				}
				
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				dn.dnLog("e", "|" + msg + "|");

				// onPostExecute runs on the main thread, which Toast requires.
				if (showFailToast) {
					Toast.makeText(gcmCon, "GCM ID 가져오기를 실패했습니다. 네트워크 상태를 확인하시고 앱을 다시 실행해 주세요.", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// 독립된 작업 처리
		task.execute(null, null, null);
	}

	/**
	 * GCM에 연결하기 위해서는 Google Play Serices APK 가 단말기에 설치되어 있어야 합니다. 설치 불가능한 단말의 경우
	 * 다른 방식으로 처리되어야만 합니다.
	 */
	private boolean checkPlayServices() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(gcmCon);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) gcmCon, 9000).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * GCM 에 등록된 인증 ID를 가져옵니다. 이전에 생성된 등록 ID가 없다면 빈값 (“”) 문자열을 리턴합니다,
	 */
	public String getRegistrationId() {

		String registrationId = PreferenceUtil.instance(gcmCon.getApplicationContext()).regId();

		// A null or empty ID becomes "", so callers can call equals on the result.
		if (TextUtils.isEmpty(registrationId)) {
			registrationId = "";
			return registrationId;
		}

		return registrationId;
	}

	/**
	 * 생성된 GCM ID를 로컬에 저장합니다.
	 */
	private void storeRegistrationId(String regId) {

		int appVersion = getAppVersion();

		PreferenceUtil.instance(gcmCon.getApplicationContext()).putRegId(regId);
		PreferenceUtil.instance(gcmCon.getApplicationContext()).putAppVersion(appVersion);

	}

	/**
	 * 현재앱버전(versionCode)를 가져옵니다.
	 */
	private int getAppVersion() {

		try {
			PackageInfo packageInfo = gcmCon.getPackageManager().getPackageInfo(gcmCon.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed. The checked exception is rethrown
			// unchecked, and the outer catch in doInBackground catches it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

}
