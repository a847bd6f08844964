package dalnevan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored GCM registration id and the app version (versionCode) it was stored with.
 */
public class PreferenceUtil {
    private SharedPreferences pref;

    private PreferenceUtil(Context c) {
        pref = c.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    public static PreferenceUtil instance(Context c) {
        return new PreferenceUtil(c);
    }

    public String regId() {
        return pref.getString("regId", "");
    }

    public void putRegId(String regId) {
        pref.edit().putString("regId", regId).commit();
    }

    public void putAppVersion(int appVersion) {
        pref.edit().putInt("appVersion", appVersion).commit();
    }
}
