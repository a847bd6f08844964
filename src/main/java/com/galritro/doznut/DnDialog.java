/*
 * Builds a full-width, non-cancelable confirm dialog from the custom_dialog layout, with a title,
 * body and cancel and confirm buttons labelled through ClsLang, and owns a CustomProgressDialog as
 * well. Callers set the text, attach listeners to the public buttons, then call showDialog, which
 * first ends any progress dialog; hideCancleBtn turns it into a one-button alert until closeDialog
 * brings the cancel button back.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

public class DnDialog {
	private Context dialogCon = null;

	public Dialog dialog = null;
	public CustomProgressDialog progressDialog = null;
	public TextView btnCancle = null;
	public TextView btnConfirm = null;
	private TextView txtTitle = null;
	private TextView txtBody = null;

	public DnDialog(Context context) {
		if (dialogCon == null) {
			dialogCon = context;
		}

		dialog = new Dialog(dialogCon);
		progressDialog = new CustomProgressDialog(context);

		LayoutInflater layoutInflater = (LayoutInflater) dialogCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A throwaway LinearLayout parent lets the layout's root parameters resolve while
		// attachToRoot false keeps the view free for setContentView.
		View layout = layoutInflater.inflate(R.layout.custom_dialog, new LinearLayout(dialogCon), false);

		if (txtTitle == null) {
			txtTitle = (TextView) layout.findViewById(R.id.txt_title);
		}

		if (txtBody == null) {
			txtBody = (TextView) layout.findViewById(R.id.txt_body);
		}

		if (btnCancle == null) {
			btnCancle = (TextView) layout.findViewById(R.id.btn_cancle);
		}

		if (btnConfirm == null) {
			btnConfirm = (TextView) layout.findViewById(R.id.btn_confirm);
		}

		ClsLang lang = new ClsLang(dialogCon);

		btnCancle.setText(lang.getLang("dialog_cancle"));
		btnConfirm.setText(lang.getLang("dialog_confirm"));

		// The title feature must be requested before setContentView; Android rejects it once
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(layout);
		// Runs after setContentView so the window spans the full width and wraps its content
		// height.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	public void setBody(String body) {
		txtBody.setText(body);
	}

	public void showDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			dismissProgressDialog();
		}

		dialog.show();
	}

	/**
	 * Dismisses the dialog when it is showing, and brings back the cancel button an alert hid.
	 */
	public void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		btnCancle.setVisibility(View.VISIBLE);
	}

	public void showProgressDialog() {
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		progressDialog.Loding_End();
	}

	public void hideCancleBtn() {
		btnCancle.setVisibility(View.GONE);
	}
}
