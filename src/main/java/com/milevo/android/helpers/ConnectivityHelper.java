package com.milevo.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milevo.android.models.Session;

/**
 * Tells whether the device has a network connection, through the session context.
 */
public class ConnectivityHelper {

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Session.currentSession().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
