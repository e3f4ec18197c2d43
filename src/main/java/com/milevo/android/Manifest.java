package com.milevo.android;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name for cloud-to-device messages, prefixed with the app package.
         */
        public static final java.lang.String C2D_MESSAGE="com.milevo.android.permission.C2D_MESSAGE";
        /**
         * Signature permission that only this app holds. Below API 33, receivers registered at run
         * time ask their senders for it, so only the app's own broadcasts reach them.
         */
        public static final java.lang.String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION="com.milevo.android.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
