package com.milevo.android;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name for cloud-to-device messages, prefixed with the app package.
         */
        public static final java.lang.String C2D_MESSAGE="com.milevo.android.permission.C2D_MESSAGE";
    }
}
