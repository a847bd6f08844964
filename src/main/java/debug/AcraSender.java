/*
 * Turns an ACRA crash report into a JSON payload and sends it through the app's API error call.
 * send first calls createCrashLog, which leaves its result in the shared logJsonObj field, and
 * then passes that field to setError. Any exception along the way is logged and swallowed, so a
 * failed report never rethrows to ACRA.
 */
package debug;

import android.os.Build;
import android.util.Log;

import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

public class AcraSender implements ReportSender {
	ClsDn dn;
	ClsDnApi dnApi;

	/**
	 * Holds the payload built by the latest createCrashLog call, and is null until the first
	 * report.
	 */
	JSONObject logJsonObj = null;
	String API_URL = "";

	// 생성자
	public AcraSender(Acra ac) {
		dn = new ClsDn(ac);
		dnApi = new ClsDnApi(ac);

		API_URL = dn.getApiUrl();
	}

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try {
			createCrashLog(report);

			dnApi.setError(logJsonObj); // Crash 로그 서버에 기록

        }catch (Exception e) {
            Log.e("SendMail", e.getMessage(), e);
        }
    } 

    // crash 로그 작성 함수
    private void createCrashLog(CrashReportData report) {
    	StringBuilder log = new StringBuilder();

		// Reads back the values that Acra.onCreate stored under these keys.
		String site_code = ACRA.getErrorReporter().getCustomData("site_code");
		String app_name = ACRA.getErrorReporter().getCustomData("app_name");


		// 폰 정보
		String package_name = report.get(ReportField.PACKAGE_NAME);//패키지명
		String app_version_code = report.get(ReportField.APP_VERSION_CODE);//앱버전코드

		String android_version = report.get(ReportField.ANDROID_VERSION);//폰 버전정보
		String manufacturer = android.os.Build.MANUFACTURER; // 제조사
		String phone_model = report.get(ReportField.PHONE_MODEL);  // 폰 모델명
		String product = report.get(ReportField.PRODUCT);  // product

		// 에러로그
		String use_crash_date = report.get(ReportField.USER_CRASH_DATE); // 에러 발생 시간
		// Keeps characters 0–9 and 11–15, so a value shaped like YYYY-MM-DDTHH:MM:SS becomes
		// YYYY-MM-DD HH:MM. A null or shorter value throws, send catches it, and setError is then
		// skipped.
		String tmp_date = use_crash_date.substring(0, 10);
		use_crash_date = tmp_date + " " + use_crash_date.substring(11, 16);


		String use_commnet = report.get(ReportField.USER_COMMENT); // 사용자 메세지
		String error_log = report.get(ReportField.STACK_TRACE); // 에러 메세지


		// - 로그 만들기

		log.append("================ 앱 정보 ================\n");
		log.append("앱 이름: "+app_name+"\n");
		log.append("사이트 번호: "+site_code+"\n");
		log.append("패키지 명 : "+package_name+"\n");
		log.append("앱 버전코드 : "+app_version_code+"\n\n");

		log.append("================ 단말기 정보 ==================\n");
		log.append("OS버전 : "+ android_version+"\n");
		log.append("제조사 : "+manufacturer+"\n");
		log.append("모델명 : "+phone_model+"\n");
		log.append("통신사 : "+product+"\n");
		log.append("\n\n");

		log.append("================ 에러로그 =================\n");
		log.append("에러 발생시간 : "+use_crash_date+"\n");
		log.append("사용자 메시지 : \n"+use_commnet+"\n\n");
		log.append("에러로그\n"+error_log);




		// 서버로 보낼 에러 정보
		try{
			// A new object on each call keeps fields from an earlier report from carrying over.
			logJsonObj = new JSONObject();
			logJsonObj.put("type", "app_finish"); // 앱크래시
			logJsonObj.put("use_commnet", use_commnet); // 사용자 입력 메세지
			logJsonObj.put("error_log", error_log); // 에러로그

		}catch (JSONException e) {
			e.printStackTrace();
		}
    }

}
