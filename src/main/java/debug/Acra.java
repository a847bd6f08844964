/*
 * Application class that sets up crash reporting when the app process starts: it installs
 * multidex, initialises ACRA with a dialog prompt, attaches site-code and app-name custom data,
 * and routes reports to AcraSender.
 */
package debug;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.belvatix.doznut.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.DIALOG,
        resDialogIcon = R.mipmap.ic_launcher,
        resDialogTitle = R.string.app_name,
        resDialogText = R.string.KR_acra_text,
        resDialogCommentPrompt = R.string.KR_acra_comment_prompt,
        resDialogOkToast = R.string.KR_acra_ok_toast
)

public class Acra extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs, so that classes in secondary dex files
        // can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        ACRA.init(this);

        // Custom data is stored before any report is sent, so AcraSender can read both keys back.
        AcraSender acraSender = new AcraSender(this);
        ACRA.getErrorReporter().putCustomData("site_code", getString(R.string.site_code));//사이트 번호 전송
        ACRA.getErrorReporter().putCustomData("app_name", getString(R.string.app_name));//앱 이름 전송
        ACRA.getErrorReporter().setReportSender(acraSender); // 위에 만든 Sender setup 한다.

        super.onCreate();
    }
}
