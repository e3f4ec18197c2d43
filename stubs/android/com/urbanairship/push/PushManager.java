// Stand-in for the push service library's PushManager. The alias and an id for this install are
// kept on the phone in SharedPreferences; nothing is registered or sent anywhere.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevo.android.models.Session;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "push_manager";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_APID = "apid";

    private static PushManager instance;

    private PushManager() {
    }

    public static PushManager shared() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    public static void enablePush() {
        shared().prefs().edit().putBoolean(KEY_ENABLED, true).commit();
    }

    public String getAlias() {
        return prefs().getString(KEY_ALIAS, null);
    }

    public void setAlias(String alias) {
        prefs().edit().putString(KEY_ALIAS, alias).commit();
    }

    /**
     * The id of this install, made on first call and kept from then on.
     */
    public String getAPID() {
        String apid = prefs().getString(KEY_APID, null);
        if (apid == null) {
            apid = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_APID, apid).commit();
        }
        return apid;
    }

    private SharedPreferences prefs() {
        return Session.currentSession().getContext().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
