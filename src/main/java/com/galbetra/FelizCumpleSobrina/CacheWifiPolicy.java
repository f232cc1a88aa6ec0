/*
 * Decides from WIFI_ONLY and the active network whether audio may be cached now.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Decides whether audio may be downloaded into the cache now.
 */
final class CacheWifiPolicy {

    // Nothing in the app limits caching to Wi-Fi.
    private static final boolean WIFI_ONLY = false;

    private CacheWifiPolicy() {
    }

    /**
     * Caching is allowed unless only Wi-Fi is allowed and there is no Wi-Fi connection.
     */
    static boolean isCachingAllowed()
    {
        // The || short-circuits, so the network is checked only when WIFI_ONLY is true.
        return !WIFI_ONLY || isWifiConnected();
    }

    private static boolean isWifiConnected()
    {
        Context context = AndromoApplication.getAppContext();
        ConnectivityManager manager = (context != null) ? (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // Any missing piece (no context, no ConnectivityManager or no active network) counts as
        // not on Wi-Fi.
        return (info != null) && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
