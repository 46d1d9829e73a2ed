package com.torvelio.azc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The cache's settings and the network check. It holds the application Context, which
 * AudioCacheService and the screens hand it when they are created.
 */
public class ConnectivityUtils {

    private static Context context;

    static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    /** True when the device has a connected network. */
    public static boolean isConnected() {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Caching is always on: the app has no setting that turns it off. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Queued downloads are started again automatically whenever the network is there. */
    public static boolean isAutoDownloadEnabled() {
        return isConnected();
    }
}
