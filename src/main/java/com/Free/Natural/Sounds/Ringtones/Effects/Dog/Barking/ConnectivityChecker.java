/*
 * Answers false whenever a link is missing: no context, no connectivity service or no active
 * network.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network now. AudioCacheService hands it the
 * application context when it is created; before that nothing is known to be connected.
 */
public final class ConnectivityChecker {

    /**
     * Static, so the one context set serves every caller in the process.
     */
    private static Context context;

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager == null) ? null : manager.getActiveNetworkInfo();
        // An active network that is still connecting counts as not connected.
        return (network != null && network.isConnected());
    }
}
