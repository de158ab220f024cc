/*
 * Tells whether a network is available or connected by asking the ConnectivityManager of the
 * current application for its active network. Both checks return false when no application,
 * manager or active network can be found.
 */
package com.elmemex.lagupapualengkap;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks from the ConnectivityManager of the application context.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // The callers hold no context, so the application of this process is asked for the manager.
        Context context = ActivityThread.currentApplication();
        // With no application object in the process yet, there is nothing to ask, and this counts
        // as no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network info is null when no default network is active, which both checks
        // treat as false.
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /** True when a network is available, connected or not. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isAvailable();
    }

    /** True when a network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
