/*
 * Answers network and storage questions through static methods, using a Context stored by
 * setContext. Every network check gets the ConnectivityManager from that context and returns false
 * while it is unset. The storage check needs no context.
 */
package com.sydetro.avicii;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

/**
 * Connection and storage checks for callers that hold no Context. The cache service and the screens
 * hand it the application context with setContext when they are created.
 */
public final class ConnectivityUtils {
    /**
     * The application context, or null before setContext.
     */
    static Context context;

    private ConnectivityUtils() {
    }

    public static void setContext(Context ctx) {
        // Keeping the application context rather than the Activity or Service passed in avoids
        // holding a screen past its life.
        context = ctx.getApplicationContext();
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = connectivityManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a connection is up and Data Saver does not restrict background data for this app.
     */
    public static boolean isDownloadAllowed() {
        if (!isAvailable()) {
            return false;
        }
        // Data Saver exists only from Android N on; before that, a live connection is enough. The
        // manager is not null-checked here because isAvailable returned true, which needs a
        // manager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || connectivityManager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private static ConnectivityManager connectivityManager() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
