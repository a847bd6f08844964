/*
 * Follows a picture from the album/camera dialog to an upload on the stub SiteServer. A test opens
 * the dialog, either through the bridge or through ClsDn. takePicture then taps the camera choice
 * and answers the capture intent with a 2000x1500 JPEG written to the Uri the app supplied. The
 * server's recorded calls and uploads are checked afterwards, and for post uploads the page must
 * also receive a javascript: callback that names the uploaded file. start sets the server field
 * through Host.setUp, so it must run before uploaded or server.calls are used.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubhost.SiteServer;

/** A picture from the camera, chosen in the album/camera dialog, uploaded. */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    /**
     * assertArrayEquals checks order, so the album choice must request write then read in exactly
     * this order, and the camera choice must request the same two followed by the camera
     * permission.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    static final String[] CAMERA = {STORAGE[0], STORAGE[1], Manifest.permission.CAMERA};

    SiteServer server;

    @Test
    public void cameraPictureIsResizedUploadedAndReachesThePage() throws Exception {
        ActMain main = start(true);
        // The bridge object is reached by reflection, so openPostAlbum is invoked by name, the way
        // the page's script calls it.
        Object bridge = shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        bridge.getClass().getMethod("openPostAlbum").invoke(bridge);
        takePicture(main, Activity.RESULT_OK);

        // Polls until the page has been sent the upload-complete callback, which only happens
        // after the server answers.
        Host.waitFor("the answer on the page", () -> shadowOf(ActMain.mainWb).getLastLoadedUrl().startsWith("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete({"));
        Map<String, String> call = server.calls("post_img_upload").get(0);
        assertEquals("post", call.get("target"));
        assertEquals("Y", call.get("is_last"));
        assertEquals(new ClsSetting(main).getDeviceCode(), call.get("device_code"));
        // Worked example: the 2000x1500 capture must arrive as 1280x960, which is scaled by 0.64
        // with its 4:3 ratio kept.
        String name = uploaded(1280, 960);
        assertTrue(shadowOf(ActMain.mainWb).getLastLoadedUrl().contains(name));
    }

    @Test
    public void missingPermissionsAreAskedAndJoinUploadsTheProfileImage() throws Exception {
        ActMain main = start(false);
        ClsDn dn = new ClsDn(main);
        int[] ids = {R.id.custom_select_camera, R.id.custom_select_album};
        // Pass i=0 taps the camera choice and pass i=1 taps the album choice. In each pass the
        // rationale dialog's negative button still leads to a permission request.
        for (int i = 0; i < 2; i++) {
            dn.showSelCameraAlbumDialog(main, "post");
            ShadowDialog.getLatestDialog().findViewById(ids[i]).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(new ClsLang(main).getLang(i == 0 ? "permission_camera" : "permission_storage"), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            // Worked example: the camera pass expects request code 12 with CAMERA, and the album
            // pass expects 11 with STORAGE.
            assertEquals(12 - i, request.requestCode);
            assertArrayEquals(i == 0 ? CAMERA : STORAGE, request.requestedPermissions);
            // Drains every started activity. Each must be Robolectric's permission-request intent,
            // so neither the camera nor the gallery was opened.
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                assertTrue(String.valueOf(started.getAction()).endsWith("REQUEST_PERMISSIONS"));
            }
        }

        // refused once: the next tap asks again at once
        for (String permission : CAMERA) {
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        dn.showSelCameraAlbumDialog(main, "post");
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_select_camera).performClick();
        assertArrayEquals(CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Once the permissions are granted, the join dialog's camera choice goes straight to the
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        dn.showSelCameraAlbumDialog(main, "join");
        // The cancelled capture writes no file and must not upload, since uploaded later requires
        // exactly one stored image.
        takePicture(main, Activity.RESULT_CANCELED);
        dn.showSelCameraAlbumDialog(main, "join");
        takePicture(main, Activity.RESULT_OK);
        Host.waitFor("the profile upload", () -> server.calls("set_profile_img_upload").size() == 1);
        assertEquals("member", server.calls("set_profile_img_upload").get(0).get("target"));
        uploaded(1280, 960);
        // A join upload goes only to set_profile_img_upload with target member, never to the post
        // endpoint.
        assertTrue(server.calls("post_img_upload").isEmpty());
    }

    private ActMain start(boolean granted) throws Exception {
        server = Host.setUp();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        }
        return Host.startMain().get();
    }

    /** Taps the camera choice; the camera writes a 2000x1500 JPEG to the Uri it was given and answers. */
    private static void takePicture(ActMain main, int result) throws Exception {
        // Relies on the chooser being the latest dialog shown. It must be open before the tap and
        // closed after it, before the capture intent is read.
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        chooser.findViewById(R.id.custom_select_camera).performClick();
        assertFalse(chooser.isShowing());
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is the static ClsDn.mImageCaptureUri under the app's file provider, so
        // the test writes into the same file the app will read.
        assertEquals(ClsDn.mImageCaptureUri, out);
        assertEquals("com.belvatix.doznut.provider", out.getAuthority());
        if (result == Activity.RESULT_OK) {
            // Only a successful capture writes the JPEG; a cancelled one leaves the Uri untouched.
            try (OutputStream os = main.getContentResolver().openOutputStream(out)) {
                ImageIO.write(new BufferedImage(2000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", os);
            }
        }
        // receiveResult delivers the result to the activity under the request code its capture
        // intent was started with.
        shadowOf(main).receiveResult(capture.intent, result, new Intent());
    }

    /** Asserts the server holds exactly one image of the given size; answers its file name. */
    private String uploaded(int width, int height) throws Exception {
        // Exactly one upload must exist for the whole test. The map key is returned as the file
        // name the page callback should contain.
        assertEquals(1, server.uploads().size());
        Map.Entry<String, byte[]> file = server.uploads().entrySet().iterator().next();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.getValue()));
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
        return file.getKey();
    }
}
