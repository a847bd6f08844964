/*
 * Writes the device's OS version, API level, device and model to Logcat under the tag "doznutLog",
 * but only when the is_log string resource equals "Y".
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belvatix.doznut.R;

public class UtilDebug extends Activity {

	private Context context = null;
	
	// 생성자
	public UtilDebug(Context _context){
		this.context = _context;
	}
	
	// Debug를 위한 기기 정보 출력
	// [ OS VERSION ], [ API LEVEL ], [ DEVICE ], [ MODEL (PRODUCT) ]
	public void OutputLogDeviceInfo(String in_class, String in_method){
		// Empty names fall back to defaults; null names are kept and print as "null".
		if("".equals(in_class)){in_class = "UtilDebug";} 
		if("".equals(in_method)){in_method = "OutputLogDeviceInfo";} 
				
		String device_text = "Debug-infos:";
		device_text += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		device_text += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
		device_text += "\n Device: " + android.os.Build.DEVICE;
		device_text += "\n Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";

		this.printLog(in_class, in_method, device_text);
	}
	
	// 디버깅 출력을 위해서는 is_log 가 Y로 설정되어 있어야 함.
	private void printLog(String in_class, String in_method, String in_log){
		// The comparison is case-sensitive, so "y" or "Yes" keep logging off; a null context
		// throws NullPointerException here.
		Boolean isLog = ("Y").contentEquals(this.context.getString(R.string.is_log));
		if(isLog == true){
			Log.d("doznutLog", "["+in_class+"]" + in_method + " => " + in_log);
		}
	}
}
