/*
 * Covers the main WebView's file features. A long-pressed image is saved into a "Doznut" folder
 * once storage permission is held. A page download is queued with DownloadManager. The page's file
 * input opens a chooser whose result goes back through the file callback. Robolectric shadows
 * supply the hit test, the download listener, a camera activity and a media content provider. The
 * nested WebViewProvider shadow replaces WebViewFactory for the chooser test, and saved files land
 * on Robolectric's external storage.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubhost.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PageFilesTest {

    /**
     * The long-press request must list write then read in exactly this order.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Long-press on an image asks for storage, then offers save; the image lands in the app's folder, media-scanned. */
    @Test
    public void longPressSavesTheImage() throws Exception {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ActMain main = Host.startMain().get();
        String image = "http://www.site-test.example/push/101.png";
        // The fake hit test makes the long press land on an image at this URL.
        shadowOf(ActMain.mainWb).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        ActMain.mainWb.createContextMenu(menu);
        // Without storage permission no menu items are added; instead, request code 13 for STORAGE
        // is issued.
        assertEquals(0, menu.size());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(13, asked.requestCode);
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        menu = new ContextMenuBuilder(main);
        // After the grant, a fresh long press builds the save menu with one item.
        ActMain.mainWb.createContextMenu(menu);
        assertEquals("사진저장", menu.getHeaderTitle());
        assertEquals("이미지저장", menu.getItem(0).getTitle());
        main.onContextItemSelected(menu.getItem(0));
        // Saving runs in the background, so the test polls for the media-scan broadcast; its data
        // Uri gives the saved file's path.
        Host.waitFor("the media scan", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        File saved = new File(shadowOf(app).getBroadcastIntents().stream().filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get().getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Doznut"), saved.getParentFile());
        // The name must be eight digits, an underscore, six digits and .png.
        assertTrue(saved.getName().matches("\\d{8}_\\d{6}\\.png"));
        // The image URL is read again directly, and the saved file must hold exactly those bytes.
        try (java.io.InputStream in = new java.net.URL(image).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    /** A download from the page is queued with the DownloadManager (cookie, title, destination), with a toast. */
    @Test
    public void downloadIsQueued() throws Exception {
        Host.setUp();
        ActMain main = Host.startMain().get();
        String url = "http://www.site-test.example/files/menu.pdf";
        // The cookie stored for the URL must be copied into the request's "cookie" header.
        CookieManager.getInstance().setCookie(url, "sid=abc123");
        // The filename in the content disposition becomes both the request title and the name of
        // the destination file.
        shadowOf(ActMain.mainWb).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"menu.pdf\"", "application/pdf", 2048);

        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "sid=abc123")));
        assertEquals("menu.pdf", shadowOf(request).getTitle());
        assertEquals("Doznut", shadowOf(request).getDescription());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "menu.pdf")), shadowOf(request).getDestination());
        assertEquals("다운로드를 시작합니다.", ShadowToast.getTextOfLatestToast());
    }

    /** The page's file input opens the chooser (camera + gallery); picked files or the picture go back; cancel sends none. */
    @Test
    @Config(shadows = WebViewProvider.class)
    public void fileChooserAnswersThePage() throws Exception {
        Host.setUp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registering an activity for ACTION_IMAGE_CAPTURE makes a camera available, so the
        // chooser can offer a capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ActMain main = Host.startMain().get();
        List<Uri[]> page = new ArrayList<>();

        // First round: a single data Uri comes back as a one-element array.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        Intent chooser = choose(main, page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, page.get(0));

        // Second round: a ClipData with two items and no data Uri must come back as both Uris in
        // clip order.
        Uri other = Uri.parse("content://media/external/images/media/8");
        chooser = choose(main, page);
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", photo);
        clip.addItem(new ClipData.Item(other));
        picked.setClipData(clip);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{photo, other}, page.get(1));

        chooser = choose(main, page);
        capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // Third round: the capture's EXTRA_OUTPUT is resolved to a real path and written as the
        // camera would. A null result intent must then return that file as a file: Uri.
        File shot = new File(UtilRealPath.getRealPath(main, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse("file:" + shot.getAbsolutePath())}, page.get(2));

        // no camera app: the picked file goes back, not the earlier picture
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        // With the camera removed, the data Uri is returned rather than the earlier shot.
        chooser = choose(main, page);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(other));
        assertArrayEquals(new Uri[]{other}, page.get(3));

        chooser = choose(main, page);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancel still calls back, with null, so the list grows to five and the last entry is
        // null.
        assertEquals(5, page.size());
        assertNull(page.get(4));
    }

    /** The phone's WebView implementation, for FileChooserParams.parseResult: a cancelled pick gives no files. */
    @Implements(WebViewFactory.class)
    public static class WebViewProvider {
        @Implementation
        protected static WebViewFactoryProvider getProvider() {
            // For RESULT_OK with a non-null intent carrying data, the Statics proxy returns a
            // one-element array of that Uri; every other case returns null.
            Object statics = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                    (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null && ((Intent) args[1]).getData() != null ? new Uri[]{((Intent) args[1]).getData()} : null);
            // Every method on the provider proxy returns the statics proxy, which is what a
            // getStatics call needs.
            return (WebViewFactoryProvider) Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        }
    }

    /**
     * Passes page::add as the callback, so each answer is appended in order. The chooser must be
     * started for a result with request code 1, and its intent is returned for receiveResult.
     */
    private static Intent choose(ActMain main, List<Uri[]> page) {
        assertTrue(shadowOf(ActMain.mainWb).getWebChromeClient().onShowFileChooser(ActMain.mainWb, page::add, null));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return started.intent;
    }
}
