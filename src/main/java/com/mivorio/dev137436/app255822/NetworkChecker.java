/*
 * Static network checks over the ConnectivityManager of the context stored in the package-visible
 * field; that field must be set before either method is called.
 */
package com.mivorio.dev137436.app255822;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is connected and whether downloads may start by themselves on it.
 * AudioCacheService hands on the application context when it is created.
 */
public final class NetworkChecker {
    static Context context;

    private NetworkChecker() {
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while a network is connected that is not metered, so queued downloads may restart
     * without the user.
     */
    public static boolean isAllowed() {
        // The metered check runs only after a connected network has been found, because && stops
        // at the first false.
        return isAvailable() && !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
    }
}
