package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The components that use it hand it the
 * application context when they are created.
 */
final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // Keeps the application context, so the static field never holds an activity.
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        if (appContext == null) {
            // Before init is called, this reports no network.
            return false;
        }
        ConnectivityManager connectivity =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network at all.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
