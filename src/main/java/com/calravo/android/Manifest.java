/*
 * Exposes the app's cloud-to-device messaging permission name as a constant.
 */
package com.calravo.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calravo.android.gcm.permission.C2D_MESSAGE";
    }
}
