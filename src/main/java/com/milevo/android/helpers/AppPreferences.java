package com.milevo.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Builds the scheme, host and port used in API and web URLs from the manifest meta-data loaded in
 * the constructor; a key that is missing gives the default value.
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

    private String get(String key, String value) {
        return metaData != null && metaData.get(key) != null ? String.valueOf(metaData.get(key)) : value;
    }

    public String getWebHost() {
        return get(KEY_WEB_HOST, getAPIHost().replace("api.","www."));
    }

    public String getAPIHost() {
       return get(KEY_API_HOST, "api.app.example");
    }

    public String getAPIPort() {
        // "-1" means no port.
        return get(KEY_API_PORT, "-1");
    }

    public String getAPIScheme() {
        return get(KEY_API_SCHEME, "https");
    }
}
