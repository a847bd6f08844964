/*
 * Shows a confirmation dialog, meant for an activity's back press, whose texts come from ClsLang
 * keys; choosing yes finishes the activity given to the constructor and choosing no only dismisses
 * the dialog.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belvatix.doznut.R;

/**
 *
 * onBackPressed() 함수에서 사용가능.
 *  go out?
 *
 */
public class ClsBackPressClose {

    //기본클래스들
    private Activity activity;
    private ClsLang lang;

    public ClsBackPressClose(Activity context) {
        activity = context;
        lang = new ClsLang(activity);
    }

    public void onBackPressedMain() {

        // A new builder and dialog are made on every call, so each back press shows a fresh
        // dialog.
        AlertDialog.Builder fd = new AlertDialog.Builder(activity);
        fd.setTitle(R.string.app_name);
        fd.setMessage(lang.getLang("back_finish_msg"));
        fd.setIcon(R.mipmap.ic_launcher);
        fd.setPositiveButton(lang.getLang("back_finish_msg_yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        fd.setNegativeButton(lang.getLang("back_finish_msg_no"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // 닫기
            }
        });
        fd.show();
    }

}
