package dalnevan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.belvatix.doznut.R;
import com.galritro.doznut.ActMain;
import com.galritro.doznut.ClsDn;
import com.galritro.doznut.ClsDnApi;
import com.galritro.doznut.ClsLang;
import com.galritro.doznut.ClsSetting;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class GcmIntentService extends JobIntentService {
	/**
	 * JobIntentService requires the same job ID on every enqueueWork call for one class.
	 */
	public static final int JOB_ID = 1;

	ClsDn dn;
	ClsDnApi dnApi;

	private String pushMsgLongTitle = "";
	private String pushMsgLongBody = "";
	private String pushImage = "";
	private String pushUrl = "";
	private String pushIdx = "";

	private  Bitmap pushImgBitmap = null;


	private int pushCnt = 0 ;
	/**
	 * Static so that the static offScreen, called from the timer, can release the lock that
	 * onScreen acquired.
	 */
	private static PowerManager.WakeLock sCpuWakeLock; // 꺼져있는 화면을 켜기 위해서 필요한 변수
	ClsSetting setting = null;

	/**
	 * The work of the screen-on timeout. A TimerTask can be scheduled only once, so each push
	 * schedules a new one that runs this.
	 */
	TimerTask timerTask = new TimerTask(){

		@Override
		public void run() {
			offScreen();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		setting = new ClsSetting(this);

		dn = new ClsDn(this);
		dnApi = new ClsDnApi(this);

	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, GcmIntentService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// Intents without extras are ignored.
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// 전송 오류 발생
				dn.dnLog("e", "Send error : " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				// 메시지가 삭제됨
				dn.dnLog("e", "Deleted messages on server : " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				dn.dnLog("e", "onHandleIntent");

				String _msg = extras.getString("message");
				dn.dnLog("e", "is_message : " + _msg );

				// A missing message field means there is nothing to show.
				if( _msg == null || _msg == "" ) return;

				try {
					JSONObject gcmMsg = new JSONObject(_msg);

					if ( gcmMsg != null ) {
						// 사용자는 알림설정이 켜져있고, 방해금지 시간이 아닐때만 푸시알림 띄움
						if ( setting.getPushAlarm() && !checkDoNotDisturbTime()) showMessage(this, gcmMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					dn.dnLog("e", "error : " + e.getMessage());
				}
			}
		}
	}


	/**
	 * 수신된 메시지를 Notification를 생성하여 출력합니다.
	 **/
	private void showMessage(Context context, JSONObject msgObj) {
		try {
			// getString throws when a key is missing, so all five keys are required. Any missing
			// key stops here before the receipt is counted.
			pushMsgLongTitle = msgObj.getString("title");
			pushMsgLongBody = msgObj.getString("body");
			pushImage = msgObj.getString("img");
			pushUrl = msgObj.getString("url");
			// The URL arrives with escaped ampersands, and they are turned back into plain ones.
			pushUrl = pushUrl.replace("&amp;","&");

			pushIdx = msgObj.getString("push_idx");

			// A push_idx that was already received stops here, so it is neither counted nor shown
			// twice.
			if (dnApi.checkReceiveAlarm(pushIdx)) return; // 이미 받은 푸시이면

            dnApi.updateReceivePush(pushIdx); // 수신 카운팅 업데이트

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// 배지 업데이트

		ClsDnApi dnApi = new ClsDnApi(context);
		GcmMethod gcmMethod =  new GcmMethod(context);

		// The badge count is fetched for the stored registration ID, which is "" when none is
		// stored.
		pushCnt = dnApi.getPushCnt(gcmMethod.getRegistrationId());

		dn.updateIconBadge("alarm", context, pushCnt); // 아이콘뱃지업데이트

		// 안드로이드로 전달할 푸시노티 기본 변수들 (msg, msgTitle, msgUrl, pushCount, push_Idx)
	    HashMap<String, String> pushData = new HashMap<String, String>();

		pushData.put("pushMsg", pushMsgLongBody);
		pushData.put("pushMsgTitle", pushMsgLongTitle);
		pushData.put("pushMsgUrl", pushUrl);
		pushData.put("pushCount", String.valueOf(pushCnt));
		pushData.put("push_Idx", pushIdx);

		setNotification(context, pushData);
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setNotification(Context con, HashMap<String, String> pushData) {
		ClsLang lang = new ClsLang(con);
		Intent i = new Intent(con, ActMain.class);

		int setDefaults = 0; //byte-flags(Light, Vibrate, Sound)

		
		// 항상 가장 앞엣것으로 가기위해 CLEAR TOP
		Context ct = getApplicationContext();
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing ActMain instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
		i.putExtra("isPushOn", true); // 푸시로 실행했다는 표시
		i.putExtra("pushData", pushData);
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		PendingIntent pendingIntent = null;
		

		Notification.Builder mBuilder;
		
		int smallIcon = -1;

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose extras are replaced by the latest push.
		pendingIntent = PendingIntent.getActivity(ct, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


		// From Android O a channel ID is required. The user's sound and vibrate settings are read
		// only below O, and setDefaults(setDefaults) further down overrides the value set here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mBuilder =  new Notification.Builder(this, getString(R.string.notificaation_channel_id));
			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		} else {
			mBuilder = new Notification.Builder(this);

			if ( setting.getPushSound() ) setDefaults = setDefaults | Notification.DEFAULT_SOUND;
			if ( setting.getPushVibrate() ) setDefaults = setDefaults | Notification.DEFAULT_VIBRATE;
		}


		// 안드로이드 버전에 따른 아이콘 가져오기(길이)
		BitmapDrawable navIconDrawable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The two-argument getDrawable exists only from API 21.
			navIconDrawable = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.ic_launcher, null);
		}else{
			navIconDrawable = (BitmapDrawable) this.getResources().getDrawable(R.mipmap.ic_launcher);
		}
		
		if (navIconDrawable != null){
			Bitmap navIcon = navIconDrawable.getBitmap();
			mBuilder.setLargeIcon(navIcon);
		}
		
		// get the name of the package 
		String PACKAGE_NAME = getPackageName();
		// getIdentifier returns 0 when ic_alarm does not exist, so smallIcon stays -1 and the
		// launcher icon is used.
		int launch_resource = this.getResources().getIdentifier("ic_alarm", "mipmap", PACKAGE_NAME);

		if(launch_resource > 0) smallIcon = launch_resource;

		// small icon 설정 (ic_alarm 이 없으면 앱 아이콘 사용)
		if(smallIcon > 0) {
			mBuilder.setSmallIcon(smallIcon);
		}else{
			mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		}


		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(mBuilder);

		//둘 다 적용
		// 푸시 메시지를 상태바에 표시
		mBuilder.setTicker(pushMsgLongTitle); // setTicker는 setContentText를 대신할 수 있다.
		// 푸시 메시지 출력 - 하지만, 버전에 따라 출력하는 방식이 달라가 달라진다.
		mBuilder.setContentTitle(pushMsgLongTitle);
		mBuilder.setContentText(pushMsgLongBody);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true); // 사용자가 터치하면 필요없어진 상단 아이콘을 사라지게 한다.
		// 알림이 울릴 때, 진동이나 소리로 가능하다. 0이면 울리지 않는다.
		mBuilder.setDefaults(setDefaults);
		
		mBuilder.setPriority(Notification.PRIORITY_HIGH); // heads up 을 위해서

		// 푸쉬 메시지를 확장된 메시지로 표시
		mBuilder.setStyle(bigTextStyle.bigText(pushMsgLongBody));
		// Both calls change the same style object. With pushCnt 3 the summary reads "3+".
		mBuilder.setStyle(bigTextStyle.setSummaryText(pushCnt + "+"));
		
		
		// 푸시 받은 이미지가 있으면 (없으면 앞 푸시의 그림을 쓰지 않도록 비움)
		pushImgBitmap = null;
		if ( pushImage != null && pushImage.length() > 0  ) {
			
			ClsDnApi dnApi = new ClsDnApi(ct);
			// The download blocks this work item, which onHandleWork runs off the main thread.
			pushImgBitmap = dnApi.imgDownload(pushImage);
			
		}
		// 빅그림 스타일
		if ( pushImgBitmap != null ) {
			Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(mBuilder);			
			bigPictureStyle.setBigContentTitle(pushMsgLongTitle);
			bigPictureStyle.setSummaryText(pushMsgLongBody);
			bigPictureStyle.bigPicture(pushImgBitmap);
			mBuilder.setStyle(bigPictureStyle);
		}

		String isPushAlarmPopup = setting.getPushAlarmPopup(); // 푸시알림팝업 알림유형 가져오기

		// 작성한 푸시알림팝업 알람유형에 따라 다르게 처리한다.
		// 안켰거나, 켰는데 꺼져있는 화면일시 켜서 보여줘라 (15초간)
		if ( !"setting_alarm_alarm_popup_off".contentEquals(isPushAlarmPopup) ) {

			if ( isOnScreen() ) {
				// Notification 발생시키기
				nm.notify(0, mBuilder.build());
				
			}else {
				// 화면이 받지 않더라도 처리해라를 선택하지 않았다면 
				if ( !"setting_alarm_alarm_popup_onscreen_receive".contentEquals(isPushAlarmPopup) ) {
					
					onScreen(ct); // 꺼져있는 화면을 켜서 띄워준다.
					nm.notify(0, mBuilder.build());

					final Timer timer = new Timer();
					// After 15000 ms (15 s) the timer releases the wake lock and ends its thread.
					// ON_AFTER_RELEASE keeps the screen on a little longer after that. Each push
					// schedules a new TimerTask, since one can be scheduled only once.
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							timerTask.run();
							timer.cancel();
						}
					}, 15000);
					
				}						
			}			
		}
	}

	//스크린이 켜져있는지 파악하는 함수
	private Boolean isOnScreen() {

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		return pm.isScreenOn();
	}

	@SuppressLint("Wakelock")
	static void onScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on. acquire has no timeout, so only offScreen
        // releases the lock.
        sCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, "hello");
        sCpuWakeLock.acquire(); // 15초간 화면이 켜져있을 것이다.
    }

    //화면끄기
    static void offScreen() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

	/**
	 * 사용자가 푸시알림을 받고 싶지 않은 시간대(방해금지)인지 확인하는 함수
	 */
	private Boolean checkDoNotDisturbTime(){

		Date now = new Date();
		SimpleDateFormat date = new SimpleDateFormat("HH:mm");
		String nowTime = date.format(now);

		String startTime = setting.getDoNotDisturbStartTime();
		String startTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
		String endTime = setting.getDoNotDisturbEndTime();
		String endTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();

		// 오전오후에 따라 시간 변환해줌(14:00 같은 식); 타임피커 시,분만 적용되니까
		if ( "PM".contentEquals(startTimeAmPm) ) {
			String[] startTimeArray = startTime.split(":");
			startTimeArray[0] = String.valueOf(Integer.valueOf(startTimeArray[0]) + 12);
			startTime = startTimeArray[0] + ":" + startTimeArray[1];
		}
		if ( "PM".contentEquals(endTimeAmPm) ) {
			String[] endTimeArray = endTime.split(":");
			endTimeArray[0] = String.valueOf(Integer.valueOf(endTimeArray[0]) + 12);
			endTime = endTimeArray[0] + ":" + endTimeArray[1];
		}

		try {
			Date realDate = date.parse(nowTime);
			Date startDate = date.parse(startTime);
			Date endDate = date.parse(endTime);

			// 방해금지 설정이 켜져 있을 때만 확인
			if ( setting.getDoNotDisturb() ) {
				// 자정을 넘기는 구간 (예: 22:00 ~ 07:00)
				if ( startDate.after(endDate) ) {
					// A range that wraps past midnight includes both ends. For 22:00 to 07:00,
					// 23:00 and 06:59 give true and 12:00 gives false.
					return !realDate.before(startDate) || !realDate.after(endDate);
				}
				// A same-day range also includes both ends. For 13:00 to 15:00, 13:00 and 15:00
				// give true and 15:01 gives false.
				if ( realDate.after(startDate) && realDate.before(endDate)) {
					return true;
				}else{
					if ( realDate.equals(startDate) || realDate.equals(endDate) ){
						return true;
					}else{
						return false;
					}
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
}
