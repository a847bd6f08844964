/*
 * Drives ActMain under Robolectric to check the privacy-consent panel and several ClsDnApi calls
 * that no screen drives directly. Each test starts with Host.setUp, which returns the SiteServer
 * whose recorded calls and uploads the assertions read, then launches ActMain through
 * Host.startMain. Consent is read and written through ClsSetting, so the second test can store it
 * directly, relaunch and see that the panel stays hidden. Network results arrive asynchronously,
 * so the tests wait for them with Host.waitFor or Host.passTime instead of checking right after
 * each call.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubhost.SiteServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko") // a Korean phone, as the site is Korean
public class PrivacyAndApiTest {

    /** The server asks for consent: the panel shows the policy texts; confirming both boxes stores Y and hides it. */
    @Test
    public void privacyConsentIsAskedAndStored() throws Exception {
        Host.setUp();
        ActMain main = Host.startMain().get();
        View panel = main.findViewById(R.id.privacyPolicy);
        // The panel becomes visible only some time after launch, so its visibility is polled.
        Host.waitFor("the privacy panel", () -> panel.getVisibility() == View.VISIBLE);
        String personal = ((TextView) main.findViewById(R.id.personalMessage)).getText().toString();
        String location = ((TextView) main.findViewById(R.id.locationTMessage)).getText().toString();
        // Both policy texts must carry the same operator details block, and each text is its own
        // assertion message, so a failure shows what was rendered.
        for (String text : new String[]{personal, location}) {
            assertTrue(text, text.contains("회사명 : (주)사이트테스트") && text.contains("연락처 : 02-1234-5678") && text.contains("주   소 : 서울특별시 중구 세종대로 110"));
        }
        // Each text must also hold its own section heading, which tells the two apart.
        assertTrue(personal.contains("개인정보 항목") && location.contains("위치정보"));
        main.findViewById(R.id.personalCheckBox).performClick();
        main.findViewById(R.id.locationCheckBox).performClick();
        main.findViewById(R.id.policyConfirmButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // getPrivacyPolicy returns a boolean, and setPrivacyPolicy, used in the next test, takes
        // the "Y" string, so stored consent reads back as true.
        assertTrue(new ClsSetting(main).getPrivacyPolicy());
    }

    /** One box is not enough; cancel closes the app; once given, no request and no panel. */
    @Test
    public void privacyConsentRules() throws Exception {
        SiteServer server = Host.setUp();
        ActMain main = Host.startMain().get();
        View panel = main.findViewById(R.id.privacyPolicy);
        Host.waitFor("the privacy panel", () -> panel.getVisibility() == View.VISIBLE);
        // Only the location box is ticked, so Confirm must be refused with a toast, the panel must
        // stay up and no consent may be stored.
        main.findViewById(R.id.locationCheckBox).performClick();
        main.findViewById(R.id.policyConfirmButton).performClick();
        assertEquals("모든 항목에 동의해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(new ClsSetting(main).getPrivacyPolicy());
        // Cancel finishes the activity rather than just hiding the panel.
        main.findViewById(R.id.policyCancleButton).performClick();
        assertTrue(main.isFinishing());

        // Consent is stored directly, then a second ActMain is launched against the same server to
        // see whether launch still asks for the policy.
        new ClsSetting(main).setPrivacyPolicy("Y");
        main = Host.startMain().get();
        Host.passTime(2500);
        // The single get_privacy_policy call is the first launch's, so the relaunch made none.
        assertEquals(1, server.calls("get_privacy_policy").size());
        assertEquals(View.GONE, main.findViewById(R.id.privacyPolicy).getVisibility());
    }

    /** getNewVersion, the launch image, postImgeUpload and imgDownload. */
    @Test
    public void apiCallsNoScreenUses() throws Exception {
        SiteServer server = Host.setUp();
        ActMain main = Host.startMain().get();
        // Advances 2500 ms so the launch's own start-up work is done before the API is driven
        // directly.
        Host.passTime(2500);
        ClsDnApi api = new ClsDnApi(main);
        ClsSetting setting = new ClsSetting(main);
        api.getNewVersion();
        // getNewVersion stores the server's version code in ClsSetting, and the wait ends once it
        // reads "12".
        Host.waitFor("the version code", () -> "12".equals(setting.getNewVersionCode()));

        NetworkImageView launch = main.findViewById(R.id.launchImg);
        // The path is built by plain concatenation, so it matches only if getCacheFolder ends in a
        // separator.
        File cached = new File(new ClsDn(main).getCacheFolder() + "DN0001_launchImg.png");
        api.getLaunchImg(launch, "N");
        // A non-empty file marks the download as finished; File.length is 0 while the file does
        // not exist.
        Host.waitFor("the launch image cached", () -> cached.length() > 0);
        // The setting keeps the path as the server sent it, while the view gets that path joined
        // to the site's host.
        assertEquals("/launch.png", setting.getLaunchImgUrl());
        assertEquals("http://www.site-test.example/launch.png", launch.getImageURL());
        assertEquals(View.VISIBLE, launch.getVisibility());
        // The launch image is hidden again within 2100 ms.
        Host.passTime(2100);
        assertEquals(View.GONE, launch.getVisibility());
        api.getLaunchImg(launch, "N"); // same URL, file cached: shown from the cache
        Host.waitFor("the cached launch image", () -> launch.getVisibility() == View.VISIBLE);
        // The cached path is confirmed by a non-null background drawable on the view.
        assertNotNull(launch.getBackground());

        // The image is fetched from the test site and written into the app cache, so
        // postImgeUpload has a real file to send.
        File image = new File(main.getCacheDir(), "dish.png");
        try (InputStream in = new URL("http://www.site-test.example/push/101.png").openStream()) {
            Files.write(image.toPath(), in.readAllBytes());
        }
        api.postImgeUpload(image.getPath(), 0);
        // The upload counts as done once the main WebView is handed a javascript: call to
        // ANDROID_IMAGE_UPLOAD.
        Host.waitFor("the upload to reach the page", () -> shadowOf(ActMain.mainWb).getLastLoadedUrl().startsWith("javascript:ANDROID_IMAGE_UPLOAD"));
        Map<String, String> upload = server.calls("post_img_upload").get(0);
        // For this single file the call carries is_last Y and target post, and exactly one file
        // reaches the server's upload list.
        assertEquals("Y", upload.get("is_last"));
        assertEquals("post", upload.get("target"));
        assertEquals(1, server.uploads().size());

        // imgDownload returns the decoded image, 48 pixels wide here, and null for an image the
        // server does not have.
        assertEquals(48, download(api, "http://api.test-server.example/push/101.png").getWidth());
        assertNull(download(api, "http://api.test-server.example/push/none.png"));
    }

    /** imgDownload blocks on a future: run it off the main thread, as the push service does. */
    private static Bitmap download(ClsDnApi api, String url) {
        // supplyAsync runs imgDownload on the common ForkJoinPool, so its blocking wait does not
        // hold the thread that Host.waitFor runs on.
        CompletableFuture<Bitmap> got = CompletableFuture.supplyAsync(() -> api.imgDownload(url));
        Host.waitFor("imgDownload", got::isDone);
        // join returns the bitmap, or rethrows a failure wrapped in a CompletionException.
        return got.join();
    }
}
