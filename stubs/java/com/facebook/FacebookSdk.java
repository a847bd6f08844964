// Stand-in for the Facebook Android SDK's FacebookSdk (not served here): sdkInitialize records
// that the SDK was set up; LoginManager refuses to log in before that.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
