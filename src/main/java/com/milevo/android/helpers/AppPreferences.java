package com.milevo.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Builds the scheme, host and port used in API and web URLs. The manifest meta-data is loaded in
 * the constructor, but every getter below returns a fixed value.
 */
public class AppPreferences {
    /**
     * Default name of shared preferences.
     */
    private static final String APP_SHARED_PREFS = AppPreferences.class.getSimpleName();

    public static final String KEY_API_SCHEME = "com.milevo.url.scheme";
    public static final String KEY_API_HOST = "com.milevo.url.host";
    public static final String KEY_API_PORT = "com.milevo.url.port";
    public static final String KEY_WEB_HOST = "com.milevo.url.web";

    private Bundle metaData;

    private SharedPreferences _sharedPrefs;
    private SharedPreferences.Editor _prefsEditor;

    public AppPreferences(Context context) {
        try {
            // GET_META_DATA is needed for appInfo.metaData to be filled. If the package lookup
            // fails, metaData stays null.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String getWebHost() {
        return "api.app.example".replace("api.","www.");
    }

    public String getAPIHost() {
       return "api.app.example";
    }

    public String getAPIPort() {
        // Always yields the string "-1".
        Integer port = new Integer(-1);
        return port.toString();
    }

    public String getAPIScheme() {
        return "https";
    }
}
