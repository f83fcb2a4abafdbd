/*
 * Answers whether the device has an active network, and whether it is Wi-Fi, by asking
 * ConnectivityManager through a stored application context. Every query goes through
 * getActiveNetworkInfo, which reports nothing until init has stored a context.
 */
package com.valsavel.umamkhoir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read through ConnectivityManager. init must be called with a
 * Context first; until then no connection is reported.
 */
public final class ConnectionCheck {

    /**
     * Volatile, so a context stored by init on one thread is seen by queries on other threads.
     */
    private static volatile Context appContext;

    private ConnectionCheck() {
    }

    /**
     * Keeps the application context of the given one.
     */
    public static void init(Context context) {
        // Only the application context is stored, so no Activity passed in is held for the life of
        // the process.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // Any other network type, such as mobile data, gives false even when it is connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing service is handled like a missing context: the queries report no connection.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
