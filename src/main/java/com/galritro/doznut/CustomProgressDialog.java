/*
 * Shows a modal loading dialog whose progress bar and two spinner images are tinted with the brand
 * colour read from ClsSetting. The constructor builds the window, parses the stored colour and
 * registers a show listener that starts the two looping animations. Loding_End plays a closing
 * animation on both images and dismisses the dialog when it finishes.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belvatix.doznut.R;

public class CustomProgressDialog extends Dialog {
	Context con;

	ClsDn dn;
	ClsSetting setting;

	ImageView img_loding_in, img_loding_out;

	public static ProgressBar progressBar;


	public CustomProgressDialog(Context context) {
		super(context);
		con		= context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog cannot be closed with the back key or by a touch outside it; it is closed by
		// Loding_End or by an explicit dismiss.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setDimBehindAlpha();

		setContentView(R.layout.custom_progress);

		dn = new ClsDn(context);
		setting = new ClsSetting(context);

		String rgb = setting.getBrandColor();
		int brand_color = 0;

		// An "rgba(r,g,b,a)" value is split on commas: "rgba(255,0,0,0.5)" gives "rgba(255", "0"
		// and "0", and the "rgba(" prefix is then removed to read 255. Alpha is ignored, and a
		// space after a comma makes Integer.parseInt throw.
		if (rgb.contains("rgba"))
		{
			brand_color = Color.rgb(
					Integer.parseInt(rgb.split(",")[0].replace("rgba(", "")),
					Integer.parseInt(rgb.split(",")[1]),
					Integer.parseInt(rgb.split(",")[2]));
		}
		else
		{
			// A short hex colour is expanded by doubling each digit, so "#f0a" becomes "#ff00aa",
			// before Color.parseColor reads it.
			if (rgb.length() == 4) {
				rgb = String.format("#%s%s%s%s%s%s", rgb.charAt(1), rgb.charAt(1), rgb.charAt(2), rgb.charAt(2), rgb.charAt(3), rgb.charAt(3));
			}

			brand_color = Color.parseColor(rgb);
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The tint is applied only to the clip layer that has the id progress_bar in the bar's
		// layered drawable, so that layout must supply a LayerDrawable with that layer.
		ClipDrawable cd = (ClipDrawable)((LayerDrawable)progressBar.getProgressDrawable()).findDrawableByLayerId(com.facebook.R.id.progress_bar);
		cd.setColorFilter(brand_color, PorterDuff.Mode.SRC_IN);

		img_loding_in = (ImageView) findViewById(R.id.loding_in);
		img_loding_out = (ImageView) findViewById(R.id.loding_out);

		img_loding_in.setColorFilter(brand_color);
		img_loding_out.setColorFilter(brand_color);

		final Animation ani_loding_in = AnimationUtils.loadAnimation(context, R.anim.loding_in);
		final Animation ani_loding_out = AnimationUtils.loadAnimation(context, R.anim.loding_out);

		// The animations start only when the dialog is actually shown, not when it is built.
		this.setOnShowListener(
			new DialogInterface.OnShowListener(){
				public void onShow(DialogInterface dialog){
					img_loding_in.startAnimation(ani_loding_in);
					img_loding_out.startAnimation(ani_loding_out);
				}
			}
		);
	}

	/**
	 * Dims the screen behind the dialog to 20 percent, setting the amount both in the window
	 * attributes and through setDimAmount.
	 */
	private void setDimBehindAlpha() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(0.2f);
	}

	public void Loding_End(){
		final Animation ani_loding_end = AnimationUtils.loadAnimation(con, R.anim.loding_end);
		img_loding_in.startAnimation(ani_loding_end);
		img_loding_out.startAnimation(ani_loding_end);

		ani_loding_end.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The dialog closes itself only after the end animation has finished playing on
				// the images.
				dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}
}
