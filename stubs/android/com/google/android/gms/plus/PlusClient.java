// Stand-in for the social network sign-in client. connect() always succeeds: onConnected is posted to the
// main looper, as a real connection would report later. Nothing is sent.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {

        private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;

        /**
         * The failure listener is dropped, so onConnectionFailed never runs, unlike the library
         * client, which reports failed connects to it.
         */
        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            mCallbacks = callbacks;
        }

        /**
         * Scopes are ignored, unlike the library.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mCallbacks);
        }
    }
}
