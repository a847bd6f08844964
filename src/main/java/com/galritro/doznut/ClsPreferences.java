package com.galritro.doznut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SharedPreferences file named by store. Each call uses the context it
 * is given.
 */
public class ClsPreferences {

    public ClsPreferences(Context con){
    }

    public String getPreferences(Context con, String store, String key, String defValue){
        SharedPreferences pref = con.getSharedPreferences(store, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    public void setPreferences(Context con, String store, String key, String value){
        SharedPreferences.Editor editor = con.getSharedPreferences(store, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit, not apply: callers read the value back right after.
        editor.commit();
    }

    public void delPreferences(Context con, String store, String key){
        SharedPreferences.Editor editor = con.getSharedPreferences(store, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.commit();
    }
}
