/*
 * Bridges an Android WebView to the hosting ActMain activity by overriding the callbacks that
 * WebViewClient fires while pages load. Navigation requests pass through shouldOverrideUrlLoading,
 * which sends app-specific and external schemes to activities or intents and opens qualifying
 * http(s) links in a FragmentWeb layered over the main layout. HTTP, network and SSL failures are
 * logged and reported through ClsDnApi, and SSL failures ask the user through DnDialog whether to
 * continue. Each finished page also consumes any pending deep link, injects a login-check script,
 * refreshes the alarm badge count and may ask for location permission.
 */
package com.galritro.doznut;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belvatix.doznut.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WbClient extends WebViewClient {
	ClsDn dn;
	ClsDnApi dnApi;
	AppCompatActivity actMain;
	DnDialog dnDialog;
	ClsLang lang;

	/**
	 * Push registration id supplied through setgcmid; while it is null or empty, onPageFinished
	 * skips the badge-count request.
	 */
	String gcmid;
	/**
	 * Starts true, and onPageStarted shows the progress bar only when this is false.
	 */
	boolean isFirstStart;
	/**
	 * Tag under which each FragmentWeb opened by shouldOverrideUrlLoading is added to mainLayout.
	 */
	String fragmentTag = "URL_FRAG";
	ProgressBar progressBar;
	FragmentManager fragmentManager;

	/**
	 * The context must be an ActMain, since it is cast for both the activity and its fragment
	 * manager; any other Context throws ClassCastException here.
	 */
	WbClient(Context context, DnDialog pDialog, ProgressBar pProgBar) {
		dn = new ClsDn(context);
		dnApi = new ClsDnApi(context);
		dnDialog = pDialog;
		actMain = (ActMain)context;
		lang = new ClsLang(context);
		isFirstStart = true;
		progressBar = pProgBar;
		fragmentManager = ((ActMain)context).getFragmentManager();
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		super.onReceivedHttpError(view,request,errorResponse);

		try {
			JSONObject logJsonObj = new JSONObject();
			logJsonObj.put("type","app_WebviewHttpError");
			// WebResourceResponse.getReasonPhrase is only called on Lollipop or later; older
			// devices report a fixed label instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				logJsonObj.put("error_log", errorResponse.getReasonPhrase());
			} else {
				logJsonObj.put("error_log", "onReceivedHttpError");
			}
			dnApi.setError(logJsonObj);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, 0, description, "");

		String errorCodeString = "";
		// Maps the WebViewClient error constant to its name for the log; a code outside these
		// cases leaves the string empty, giving "[]" in the report.
		switch(errorCode){
			case ERROR_AUTHENTICATION:
				errorCodeString = "ERROR_AUTHENTICATION";
				break;
			case ERROR_BAD_URL:
				errorCodeString = "ERROR_BAD_URL";
				break;
			case ERROR_CONNECT:
				errorCodeString = "ERROR_CONNECT";
				break;
			case ERROR_FAILED_SSL_HANDSHAKE:
				errorCodeString = "ERROR_FAILED_SSL_HANDSHAKE";
				break;
			case ERROR_FILE:
				errorCodeString = "ERROR_FILE";
				break;
			case ERROR_FILE_NOT_FOUND:
				errorCodeString = "ERROR_FILE_NOT_FOUND";
				break;
			case ERROR_HOST_LOOKUP:
				errorCodeString = "ERROR_HOST_LOOKUP";
				break;
			case ERROR_IO:
				errorCodeString = "ERROR_IO";
				break;
			case ERROR_PROXY_AUTHENTICATION:
				errorCodeString = "ERROR_PROXY_AUTHENTICATION";
				break;
			case ERROR_REDIRECT_LOOP:
				errorCodeString = "ERROR_REDIRECT_LOOP";
				break;
			case ERROR_TIMEOUT:
				errorCodeString = "ERROR_TIMEOUT";
				break;
			case ERROR_TOO_MANY_REQUESTS:
				errorCodeString = "ERROR_TOO_MANY_REQUESTS";
				break;
			case ERROR_UNKNOWN:
				errorCodeString = "ERROR_UNKNOWN";
				break;
			case ERROR_UNSUPPORTED_AUTH_SCHEME:
				errorCodeString = "ERROR_UNSUPPORTED_AUTH_SCHEME";
				break;
			case ERROR_UNSUPPORTED_SCHEME:
				errorCodeString = "ERROR_UNSUPPORTED_SCHEME";
				break;
		}
		dn.dnLog("d","Error : " + errorCodeString);

		// Steps back from the failed page when there is history, so the user stays on the last
		// page that loaded.
		if (view.canGoBack()) {
			view.goBack();
		}

		String errorString = "[" + errorCodeString + "] description : " + description + " / failingUrl : " + failingUrl;

		try {
			JSONObject logJsonObj = new JSONObject();
			logJsonObj.put("type","app_WebviewReceivedError");
			logJsonObj.put("error_log", errorString);
			dnApi.setError(logJsonObj);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		String errorString;
		dn.dnLog("e", "error : " + view.getUrl());
		// Chooses a Korean message for the primary SSL error, each one asking whether to continue;
		// any other error type gets the generic message.
		switch (error.getPrimaryError()) {
			case SslError.SSL_NOTYETVALID:
				errorString = "이 사이트의 보안 인증서는 아직 유효하지 않습니다. 계속 진행하시겠습니까?";
				break;
			case SslError.SSL_EXPIRED:
				errorString = "이 사이트의 보안 인증서가 만료되었습니다. 계속 진행하시겠습니까?";
				break;
			case SslError.SSL_IDMISMATCH:
				errorString = "이 사이트의 보안 인증서는 호스트이름과 일치하지 않습니다. 계속 진행하시겠습니까?";
				break;
			case SslError.SSL_UNTRUSTED:
				errorString = "이 사이트의 보안 인증서는 신뢰할 수 없습니다. 계속 진행하시겠습니까?";
				break;
			default:
				errorString = "보인 인증서에 오류가 있습니다. 계속 진행하시겠습니까?";
				break;
		}

		// show dialog to let user choose an action;
		dnDialog.setTitle(actMain.getString(R.string.app_name));
		dnDialog.setBody(errorString);
		// The handler is held by both listeners and the load waits until one is pressed: cancel
		// aborts the load and confirm proceeds with it.
		dnDialog.btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dnDialog.closeDialog();
				handler.cancel();
			}
		});
		dnDialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dnDialog.closeDialog();
				handler.proceed();
			}
		});
		dnDialog.showDialog();
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    super.onPageStarted(view, url, favicon);
		if (!isFirstStart) {
			progressBar.setVisibility(View.VISIBLE);
		}
		dn.dnLog("e", "시작 : " + getCurrentTimeStamp());
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		dn.dnLog("e", url);
		progressBar.setVisibility(View.GONE);
		// A deep link that started the activity is handled once, after the first page finishes
		// loading.
		if(actMain.getIntent().getDataString() != null && "" != actMain.getIntent().getDataString()){
			String intentUrl = actMain.getIntent().getDataString();
			// Clears the intent data before routing, so later page loads do not replay the same
			// link.
			actMain.getIntent().setData(Uri.parse(""));
			// Routing goes through shouldOverrideUrlLoading first, and the WebView loads the link
			// itself only when no handler claimed it.
			if (!shouldOverrideUrlLoading(view, intentUrl)) {
				view.loadUrl(intentUrl);
			}
		}
		dn.dnLog("e", "끝 : " + getCurrentTimeStamp());
		// Reads the values of the page elements ios_site_member_code and imagepath and passes both
		// to dozAndroidBridge.checkLogin; the script runs in the page context on every finished
		// load.
		view.loadUrl("javascript:var element = document.getElementById('ios_site_member_code').value;" +
				"var imagepath = document.getElementById('imagepath').value;" +
				" dozAndroidBridge.checkLogin(element,imagepath)"); //로그인체크
		//푸시값 업데이트
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int pushCnt;
				// Runs off the main thread because getPushCnt is a request made per page load; the
				// result becomes the alarm badge count.
				if(gcmid != null && !"".equals(gcmid)){
					pushCnt = dnApi.getPushCnt(gcmid);
					dn.updateIconBadge("alarm", actMain, pushCnt);
				}
				return null;
			}
		}.execute();
		// Applies only on Marshmallow or later, for URLs containing "https", when either coarse or
		// fine location is still not granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && url.contains("https") && (actMain.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || actMain.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) { // Marshmallow+ Permission APIs
			// Shows the permission dialog with request code 10 unless the system wants a rationale
			// for both permissions.
			if(!actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) || !actMain.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
				dn.showPermissionDialog("permission_location", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 10, lang);
			}
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		boolean isOverride = false;

		dn.dnLog("e",url);

		if(url.startsWith("setting://")){
			dn.moveActivity(actMain, ActSetting.class);
			actMain.overridePendingTransition(R.anim.anim_slide_in_bottom, R.anim.anim_hold);
			isOverride = true;
		} else if(url.startsWith("finish://")){
			actMain.finish();
			isOverride = true;
		} else if(url.startsWith("tel:")){
			//dial 실행되는 부분..
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			try {
				actMain.startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		    // Returns true even when no dialer exists, so the tel: URL is never loaded as a page.
		    isOverride = true;
		} else if (url.startsWith("sms:") || url.startsWith("mailto:")) {
		    //mailto 이벤트 발생시 메일클라이언트로 전송
		    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			try {
				actMain.startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		    isOverride = true;
	   	} else if(url.startsWith("intent:")) {
	   		try{
	   			// Parses an intent: URL and then opens only its data URI with ACTION_VIEW,
	   			// ignoring the other intent fields.
	   			final Intent parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				Uri SchemeUri = Uri.parse(parsedIntent.getDataString());
	   			try {
		   			Intent SchemeIntent = new Intent(Intent.ACTION_VIEW, SchemeUri);
		   			actMain.startActivity(SchemeIntent);
	   			} catch (ActivityNotFoundException ex) {
	   				ex.printStackTrace();
					Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
					fallbackIntent.setData(Uri.parse("market://details?id=" + parsedIntent.getPackage()));
					actMain.startActivity(fallbackIntent);
	   			}
	   		} catch(Exception e) {
	   			e.printStackTrace();
	   		}
			isOverride = true;
	   	} else if (url.contains("talk.naver.com")) {
	   		// 네이버톡 전용
	   	 	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    actMain.startActivity(intent);
			isOverride = true;
		} else {
	   		// 다른 url 불일치 - http 일 경우 개인 도메인인 경우 현재 브라우져에서 동작하게 처리.
			String checkedUrl = dn.checkPersonalDomain(url);
			if(checkedUrl.startsWith("/")) {
				isOverride = false;
			} else {
				if(!url.contains("vguardend://") && (checkedUrl.startsWith("http://") || checkedUrl.startsWith("https://"))){
					try {
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						FragmentWeb fragmentWeb = new FragmentWeb();
						Bundle bundle = new Bundle(1);
						bundle.putString("Url", url);
						fragmentWeb.setArguments(bundle);
						fragmentTransaction.setCustomAnimations(R.animator.frag_anim_slide_in_left,R.animator.frag_anim_hold);
						fragmentTransaction.add(R.id.mainLayout, fragmentWeb, fragmentTag);
						fragmentTransaction.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Every URL reaching this point is claimed, so other schemes, and vguardend links,
				// are neither loaded nor opened.
				isOverride = true;
	   		}
	   	}

		return isOverride;
	}

	/**
	 * Returns local time as hours, minutes, seconds and milliseconds, such as "14:03:07.250"; it
	 * stays null if formatting throws.
	 */
	public String getCurrentTimeStamp(){
	    String currentTime = null;
		try {
		    SimpleDateFormat dateFormat = new SimpleDateFormat(
		            "HH:mm:ss.SSS");

		    currentTime = dateFormat.format(new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentTime;
	}
	
	/**
	 * Should be called with the push id before pages finish loading, for the badge refresh in
	 * onPageFinished to run.
	 */
	public void setgcmid(String gcmid){
		this.gcmid = gcmid;
	}
}
