package com.galritro.doznut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the images sent to the server: scaled down to MAX_SIZE on the longer side, turned upright
 * from the EXIF orientation, and saved as JPEG files in a given folder.
 */
public class ClsImageUtil {
    // 업로드 이미지의 긴 쪽 최대 크기(px)
    private static final int MAX_SIZE = 1280;

    private Context imageCon = null;

    public ClsImageUtil(Context con) {
        if (imageCon == null) {
            imageCon = con;
        }
    }

    /**
     * Reads a content:// or file:// image. Returns null when it cannot be read or decoded.
     */
    public Bitmap resizeImg(Uri uri) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            InputStream is = imageCon.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, opt);
            is.close();
            if (opt.outWidth <= 0 || opt.outHeight <= 0) {
                return null;
            }

            // Decode at the largest power-of-two step that stays at or above MAX_SIZE.
            int longSide = Math.max(opt.outWidth, opt.outHeight);
            opt.inSampleSize = 1;
            while (longSide / (opt.inSampleSize * 2) >= MAX_SIZE) {
                opt.inSampleSize *= 2;
            }
            opt.inJustDecodeBounds = false;
            is = imageCon.getContentResolver().openInputStream(uri);
            Bitmap bit = BitmapFactory.decodeStream(is, null, opt);
            is.close();
            if (bit == null) {
                return null;
            }

            is = imageCon.getContentResolver().openInputStream(uri);
            int orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            is.close();

            Matrix matrix = new Matrix();
            float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bit.getWidth(), bit.getHeight()));
            matrix.postScale(scale, scale);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            if (matrix.isIdentity()) {
                return bit;
            }
            Bitmap resized = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
            if (resized != bit) {
                bit.recycle();
            }
            return resized;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a new JPEG file in folder and returns its path, or null when it cannot
     * be written.
     */
    public String saveBitmapToImg(Bitmap bit, String folder) {
        try {
            File file = File.createTempFile("dn_", ".jpg", new File(folder));
            FileOutputStream out = new FileOutputStream(file);
            bit.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The upload copy of the image file at path: resized and saved in folder. When the image
     * cannot be read or the copy written, the original path is returned.
     */
    public String copyImg(String path, String folder) {
        Bitmap bit = resizeImg(Uri.fromFile(new File(path)));
        if (bit == null) {
            return path;
        }
        String copyPath = saveBitmapToImg(bit, folder);
        recycle(bit);
        return copyPath != null ? copyPath : path;
    }

    public static void recycle(Bitmap bit) {
        if (bit != null && !bit.isRecycled()) {
            bit.recycle();
        }
    }
}
