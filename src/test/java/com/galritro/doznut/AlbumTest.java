/*
 * Drives the album screens under Robolectric. Before each test a media-store content provider is
 * registered, and photo writes small JPEGs into external storage and adds their rows. The tests
 * open ActAlbumList and ActAlbumListSub from intents, tap check boxes through check and cell, and
 * read badges, toasts and the page callbacks. The first test starts from the page's bridge call
 * and ends at the server's uploads. The others set the album type in ClsSetting and cover
 * numbering, limits, view reuse and folder matching.
 */
package com.galritro.doznut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.MediaStoreProvider;
import stubhost.SiteServer;

/** The album screens, multi-select and upload. The tall screen shows every row of photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class AlbumTest {

    /**
     * Check box and number badge ids by column, indexed by a photo's index modulo 3: left, center,
     * right.
     */
    static final int[] CHECK = {R.id.album_list_sub_item_check_left, R.id.album_list_sub_item_check_center, R.id.album_list_sub_item_check_right};
    static final int[] BADGE = {R.id.album_list_sub_upload_cnt_left, R.id.album_list_sub_upload_cnt_center, R.id.album_list_sub_upload_cnt_right};

    /**
     * Registered under the authority "media" before each test, so the app's MediaStore queries and
     * photo's inserts both reach it.
     */
    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void foldersPhotosSelectionAndUploadReachThePage() throws Exception {
        SiteServer server = Host.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Four Camera photos taken at 1 to 4, widths 10 to 40, and one Screenshots photo taken at
        // 5, width 70.
        for (int i = 1; i <= 4; i++) {
            photo("DCIM/Camera", i, 10 * i);
        }
        String shot = photo("Pictures/Screenshots", 5, 70);
        ActMain main = Host.startMain().get();
        // Calls openPostAlbum by reflection on the page's dozAndroidBridge object, as page script
        // would, then picks the album choice in the dialog it shows, which starts the folder list.
        Object bridge = shadowOf(ActMain.mainWb).getJavascriptInterface("dozAndroidBridge");
        bridge.getClass().getMethod("openPostAlbum").invoke(bridge);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_select_album).performClick();

        Activity folders = Robolectric.buildActivity(ActAlbumList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = folders.findViewById(R.id.album_list);
        shadowOf(Looper.getMainLooper()).idle();
        // Two folders: Camera with four photos and Screenshots with one; a folder's file path is
        // one of its images, so for Screenshots it is exactly shot.
        assertEquals(2, list.getChildCount());
        assertEquals("Camera 4", text(list.getChildAt(0), R.id.album_list_subject) + " " + text(list.getChildAt(0), R.id.album_list_cnt));
        assertEquals("Screenshots 1", text(list.getChildAt(1), R.id.album_list_subject) + " " + text(list.getChildAt(1), R.id.album_list_cnt));
        assertTrue(((DnAlbumListData) list.getItemAtPosition(0)).getFilePath().contains("/DCIM/Camera/"));
        assertEquals(shot, ((DnAlbumListData) list.getItemAtPosition(1)).getFilePath());

        list.getChildAt(0).findViewById(R.id.album_list_btn).performClick();
        Activity photos = Robolectric.buildActivity(ActAlbumListSub.class, shadowOf(folders).getNextStartedActivity()).setup().get();
        ListView grid = photos.findViewById(R.id.album_list_sub_list_grid);
        shadowOf(Looper.getMainLooper()).idle();
        // Newest first, three to a row: row 0 holds 4, 3 and 2, and row 1 holds only 1, so its
        // center is empty.
        assertEquals(2, grid.getChildCount());
        DnAlbumListSubData first = (DnAlbumListSubData) grid.getItemAtPosition(0), last = (DnAlbumListSubData) grid.getItemAtPosition(1);
        assertTrue(first.getLeftImageFilePath().endsWith("/4.jpg") && first.getRightImageFilePath().endsWith("/2.jpg"));
        assertTrue(last.getLeftImageFilePath().endsWith("/1.jpg") && last.getCenterImageFilePath() == null);

        List<String> loads = new ArrayList<>();
        // Records loadUrl calls instead of loading them, so the page callbacks of the upload can
        // be read back.
        ActMain.mainWb = new WebView(main) {
            @Override
            public void loadUrl(String url) {
                loads.add(url);
            }
        };
        // Photo 0 is 4.jpg (40 wide) and photo 2 is 2.jpg (20 wide).
        check(grid, 0, true);
        check(grid, 2, true);
        photos.findViewById(R.id.album_list_sub_upload_bnt).performClick();
        Host.waitFor("both answers on the page", () -> loads.size() == 2 && folders.isFinishing() && photos.isFinishing());

        List<Map<String, String>> calls = server.calls("post_img_upload");
        // Two upload calls, and only the last one is marked is_last Y.
        assertEquals("N Y", calls.get(0).get("is_last") + " " + calls.get(1).get("is_last"));
        // Both widths must be those of the chosen photos, and each uploaded file's key must appear
        // in an upload-complete callback.
        Set<Integer> widths = new HashSet<>();
        for (Map.Entry<String, byte[]> file : server.uploads().entrySet()) {
            widths.add(ImageIO.read(new ByteArrayInputStream(file.getValue())).getWidth());
            assertTrue(loads.stream().anyMatch(url -> url.startsWith("javascript:ANDROID_IMAGE_UPLOAD.androidAppPostImageUploadComplete(") && url.contains(file.getKey())));
        }
        assertEquals(Set.of(40, 20), widths);
    }

    @Test
    public void selectionIsNumberedRenumberedAndLimited() throws Exception {
        // Photos taken at 100 down to 80, so grid index i is the photo taken at 100 - i, and index
        // 20 alone fills row 6.
        for (int i = 0; i < 21; i++) {
            photo("DCIM/Camera", 100 - i, 8);
        }
        ClsSetting setting = new ClsSetting(RuntimeEnvironment.getApplication());
        setting.setAlbumType("post");
        Activity photos = openFolder();
        ListView grid = photos.findViewById(R.id.album_list_sub_list_grid);
        // Under post, whose limit is 20, each check takes the next number, so photo i shows i + 1.
        for (int i = 0; i < 20; i++) {
            check(grid, i, true);
            assertEquals(String.valueOf(i + 1), cell(grid, i, BADGE).getText().toString());
        }
        assertEquals("20", text(photos.getWindow().getDecorView(), R.id.album_list_sub_upload_cnt));
        assertRefused(grid, 20, "20");

        // Unchecking photo 1 hides its badge and moves each later number down by one: photo i now
        // shows i, photo 0 keeps 1, and the count drops to 19.
        check(grid, 1, false);
        assertEquals(View.GONE, ((View) cell(grid, 1, BADGE).getParent()).getVisibility());
        for (int i = 2; i < 20; i++) {
            assertEquals(String.valueOf(i), cell(grid, i, BADGE).getText().toString());
        }
        assertEquals("1", cell(grid, 0, BADGE).getText().toString());
        assertEquals("19", text(photos.getWindow().getDecorView(), R.id.album_list_sub_upload_cnt));
        // The freed place lets photo 20, refused before, in as number 20.
        check(grid, 20, true);
        assertEquals("20", cell(grid, 20, BADGE).getText().toString());
        assertEquals("20", text(photos.getWindow().getDecorView(), R.id.album_list_sub_upload_cnt));

        // Join allows one photo, so a second check is refused with limit 1.
        setting.setAlbumType("join");
        grid = openFolder().findViewById(R.id.album_list_sub_list_grid);
        check(grid, 0, true);
        assertRefused(grid, 1, "1");

        // login uploads nothing, and the progress goes away
        setting.setAlbumType("login");
        photos = openFolder();
        check(photos.findViewById(R.id.album_list_sub_list_grid), 0, true);
        photos.findViewById(R.id.album_list_sub_upload_bnt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, photos.findViewById(R.id.photo_progress).getVisibility());
    }

    /** A short screen: scrolling hands a row's view to another row, and the numbers stay with their photos. */
    @Test
    @Config(qualifiers = "h400dp")
    public void numbersStayWithTheirPhotosWhenRowsAreReused() throws Exception {
        for (int i = 0; i < 21; i++) {
            photo("DCIM/Camera", 100 - i, 8);
        }
        new ClsSetting(RuntimeEnvironment.getApplication()).setAlbumType("post");
        ListView grid = openFolder().findViewById(R.id.album_list_sub_list_grid);
        // Photo 3 (row 1, left) gets 1 and photo 0 (row 0, left) gets 2.
        check(grid, 3, true);
        check(grid, 0, true);
        View first = grid.getChildAt(0);
        // One pixel more than a row scrolls row 0 out, so its view is handed to a lower row; the
        // tap that follows checks that row's left photo through the same view, as number 3.
        int height = first.getHeight() + 1;
        grid.scrollListBy(height);
        assertTrue(grid.getPositionForView(first) > 2);
        ((CheckBox) first.findViewById(CHECK[0])).performClick();
        grid.scrollListBy(-height);
        assertSame(first, grid.getChildAt(0));
        // Unchecking photo 3 must renumber photo 0 from 2 to 1, which holds only if numbers follow
        // the photos rather than the reused view.
        check(grid, 3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", cell(grid, 0, BADGE).getText().toString());
    }

    /** Folder names are matched whole: not as the end of another name, nor with _ or % as wildcards. */
    @Test
    public void eachFolderHoldsOnlyItsOwnPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Camera against OldCamera covers a name that ends another; a_b against axb covers _ as a
        // one-character wildcard.
        photo("DCIM/Camera", 1, 8);
        photo("DCIM/OldCamera", 2, 8);
        photo("Pictures/a_b", 3, 8);
        photo("Pictures/axb", 4, 8);
        ListView list = Robolectric.buildActivity(ActAlbumList.class).setup().get().findViewById(R.id.album_list);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) {
            assertEquals("1", text(list.getChildAt(i), R.id.album_list_cnt));
        }
        // Opened by path with its trailing slash, a_b lists one row whose center is empty, so
        // axb's photo is not in it.
        Intent intent = new Intent().putExtra("listPath", new File(Environment.getExternalStorageDirectory(), "Pictures/a_b").getPath() + "/");
        ListView grid = Robolectric.buildActivity(ActAlbumListSub.class, intent).setup().get().findViewById(R.id.album_list_sub_list_grid);
        assertEquals(1, grid.getCount());
        assertNull(((DnAlbumListSubData) grid.getItemAtPosition(0)).getCenterImageFilePath());

        // a screen restored from saved state closes at once
        assertTrue(Robolectric.buildActivity(ActAlbumListSub.class, intent).create(new Bundle()).get().isFinishing());
    }

    /**
     * Opens the Camera grid by folder path and idles the looper so the rows are filled.
     */
    private static Activity openFolder() {
        Intent intent = new Intent().putExtra("listPath", new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").getPath() + "/");
        Activity photos = Robolectric.buildActivity(ActAlbumListSub.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return photos;
    }

    /**
     * The tapped photo must stay unchecked, the toast must read the limit followed by the
     * max_upload_cnt text, and the selection must still hold exactly limit paths.
     */
    private static void assertRefused(ListView grid, int i, String limit) {
        check(grid, i, true);
        assertFalse(((CheckBox) cell(grid, i, CHECK)).isChecked());
        String message = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
        assertEquals(limit + new ClsLang(grid.getContext()).getLang("max_upload_cnt"), message);
        // the refused photo is not among those the upload sends
        assertEquals(Integer.parseInt(limit), DnAlbumListSubAdapter.uploadCntLinkedListImagePath.size());
    }

    /** Taps photo i (newest first, three to a row), which is (un)checked before. */
    private static void check(ListView grid, int i, boolean on) {
        // Asserting the opposite state first makes each call a real toggle request, which
        // assertRefused relies on.
        CheckBox box = (CheckBox) cell(grid, i, CHECK);
        assertNotEquals(on, box.isChecked());
        box.performClick();
    }

    /**
     * Row i / 3, column i % 3: photo 20 is row 6, right.
     */
    private static TextView cell(ListView grid, int i, int[] ids) {
        return grid.getChildAt(i / 3).findViewById(ids[i % 3]);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Writes a JPEG of the given width into the external folder and adds it to the media store. */
    private static String photo(String folder, int taken, int width) throws Exception {
        // Named by taken and 10 px high; DATE_TAKEN set to taken gives the newest-first order the
        // grid assertions expect, and the bucket is the folder's last name part.
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + taken + ".jpg");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }
}
