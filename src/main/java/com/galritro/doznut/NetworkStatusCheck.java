/*
 * Watches connectivity broadcasts and, while the app's process is in the foreground and ClsDn
 * reports no connection, shows a dialog that cannot be dismissed except by its two buttons. Retry
 * dismisses it and runs the same check again, which builds a new dialog only if the device is
 * still offline; exit dismisses it and calls ClsDn.finishApp. All labels come from ClsLang.
 */
package com.galritro.doznut;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.List;

/**
 * Network 변경시 이벤트를 수신 및 처리하는 Receiver
 */
public class NetworkStatusCheck extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetworkStatusCheck", "onReceive");
        // Broadcasts are ignored unless the package's own process is in the foreground; any
        // exception below, including a null action, is printed and dropped.
        if (isRunningProcess(context, context.getPackageName())) {
            try {
                String action = intent.getAction();

                if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    networkCheck(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 네트워크 처리/이벤트 처리 메서드
     */
    private void networkCheck(final Context context) {
        Log.d("NetworkStatusCheck", "networkCheck");
        // Posts the check to the current thread's Looper, so it runs after the present callback
        // returns.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                final ClsDn dn = new ClsDn(context);
                dn.dnLog("d","networkChange");

                if (!dn.getNetworkConnectionStatus()) {
                    final Dialog dialog = new Dialog(context);
                    final ClsLang lang = new ClsLang(context);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The throwaway RelativeLayout only resolves the root's layout params; the
                    // view is not attached to it.
                    View layout = inflater.inflate(R.layout.network_check, new RelativeLayout(context), false);

                    TextView pushMsgTitle = (TextView) layout.findViewById(R.id.pushMsgTitle);
                    TextView networkStatusRestartBtn = (TextView) layout.findViewById(R.id.networkStatusRestartBtn);
                    TextView networkStatusEndBtn = (TextView) layout.findViewById(R.id.networkStatusEndBtn);

                    pushMsgTitle.setText(lang.getLang("network_status_check"));
                    networkStatusRestartBtn.setText(lang.getLang("network_status_restart"));
                    networkStatusEndBtn.setText(lang.getLang("network_status_end"));

                    networkStatusRestartBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Each retry repeats the full check and opens a new dialog only while
                            // still offline.
                            networkCheck(context);
                        }
                    });

                    networkStatusEndBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            dn.finishApp();
                        }
                    });

                    // requestWindowFeature must come before setContentView, or the window rejects
                    // it.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    // Back and outside taps are disabled, so only the two buttons close the
                    // dialog.
                    dialog.setCancelable(false);

                    // A transparent window background leaves only the layout's own drawing
                    // visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setContentView(layout);
                    dialog.show();
                }
            }
        });
    }

    /**
     * 어플리케이션 실행중인지 확인하는 메서드
     */
    public static boolean isRunningProcess(Context context, String packageName) {
        Log.d("NetworkStatusCheck", "isRunningProcess");
        boolean isRunning = false;
        ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo rap : list) {
            if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (rap.processName.equals(packageName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}
