package com.galritro.doznut;

import android.graphics.Bitmap;

/**
 * Receives the bitmaps ClsDn.NetworkImageBitmapReturn downloads: "add" calls addImage, "change"
 * calls changeImage, with the view id it was given.
 */
public interface DoznutInterface {
    void addImage(int _viewId, Bitmap _bitmap);

    void changeImage(int _viewId, Bitmap _bitmap);
}
