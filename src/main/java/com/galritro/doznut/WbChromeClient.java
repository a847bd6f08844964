package com.galritro.doznut;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the main WebView, made with its activity. It declares the file chooser that
 * WebViews before Android 5.0 call, so ActMain can override it; here a pick gets no file.
 */
public class WbChromeClient extends WebChromeClient {
    public WbChromeClient(Activity act) {
    }

    // Android 4.1+
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }
}
