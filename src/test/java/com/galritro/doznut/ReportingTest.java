/*
 * Checks that failures are posted to the server's set_error call: WebView load and HTTP errors
 * raised through ActMain's WebViewClient, a failing Volley request from ClsDnApi, and a crash
 * report passed to AcraSender. The reports are read back from SiteServer.errors in arrival order,
 * each as a map of posted fields. The first test requires each of its three reports to carry the
 * site code and package name and no user comment, while the crash report is the one that fills
 * that field.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import debug.Acra;
import debug.AcraSender;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /** WebView load and HTTP errors and a failing server call reach set_error. */
    @Test
    public void pageAndVolleyErrorsReachTheServer() throws Exception {
        SiteServer server = Host.setUp();
        ActMain main = Host.startMain().get();
        // This is the client ActMain installed on its main WebView, so calling it by hand runs the
        // app's own handlers.
        WebViewClient client = shadowOf(ActMain.mainWb).getWebViewClient();
        // Once a back history is faked, a load error must step the WebView back exactly once.
        shadowOf(ActMain.mainWb).setCanGoBack(true);
        client.onReceivedError(ActMain.mainWb, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://www.site-test.example/gone");
        assertEquals(1, shadowOf(ActMain.mainWb).getGoBackInvocations());
        // WebResourceRequest is an interface, so an anonymous class supplies a minimal main-frame
        // GET for the HTTP-error callback.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://www.site-test.example/missing"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A 404 response with the reason phrase Not Found and no body; the report logs that phrase
        // alone.
        client.onReceivedHttpError(ActMain.mainWb, request, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        server.site().remove("new_version_code"); // the server fails this call (HTTP 500)
        new ClsDnApi(main).getNewVersion();
        // The reports are sent asynchronously, so the test waits on their count; the Volley
        // failure arrives last.
        Host.waitFor("three reports", () -> server.errors().size() == 3);

        List<Map<String, String>> errors = server.errors();
        assertEquals("app_WebviewReceivedError", errors.get(0).get("type"));
        // The load-error log gives the error code's constant name in brackets, then the
        // description and the failing URL.
        assertEquals("[ERROR_HOST_LOOKUP] description : net::ERR_NAME_NOT_RESOLVED / failingUrl : http://www.site-test.example/gone", errors.get(0).get("error_log"));
        assertEquals("app_WebviewHttpError", errors.get(1).get("type"));
        assertEquals("Not Found", errors.get(1).get("error_log"));
        assertEquals("app_volley", errors.get(2).get("type"));
                // The Volley report's log includes the request path of the failed call.
                assertTrue(errors.get(2).get("error_log").contains("/android/get_new_version.cm"));
        for (Map<String, String> error : errors) {
            assertEquals("DN0001", error.get("site_code"));
            assertEquals("com.belvatix.doznut", error.get("package_name"));
            assertFalse(error.containsKey("use_commnet"));
        }
    }

    /** A crash report from ACRA goes through AcraSender to set_error (ACRA's own collecting fails under Robolectric). */
    @Test
    public void crashReportReachesTheServer() throws Exception {
        SiteServer server = Host.setUp();
        // The report is built by hand with only a date, a user comment and a stack trace.
        CrashReportData report = new CrashReportData();
        report.put(ReportField.USER_CRASH_DATE, "2024-03-05T14:07:33.000+09:00");
        report.put(ReportField.USER_COMMENT, "앱이 멈췄어요");
        report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: doznut test crash");
        // AcraSender takes the running application cast to Acra, so the test application must be
        // that class.
        new AcraSender((Acra) RuntimeEnvironment.getApplication()).send(report);
        Host.waitFor("the crash report", () -> server.errors().size() == 1);
        Map<String, String> error = server.errors().get(0);
        // A crash is typed app_finish, its stack trace becomes error_log and its user comment is
        // sent as use_commnet.
        assertEquals("app_finish", error.get("type"));
        assertEquals("java.lang.IllegalStateException: doznut test crash", error.get("error_log"));
        assertEquals("앱이 멈췄어요", error.get("use_commnet"));
        assertEquals("DN0001", error.get("site_code"));
    }
}
