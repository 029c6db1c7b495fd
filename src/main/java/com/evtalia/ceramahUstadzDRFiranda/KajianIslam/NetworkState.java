/*
 * Answers isConnected and isWifi from ConnectivityManager's active network, using a Context stored
 * statically by init. Both answer false before init or when no network is active.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity without a Context at the call site. The application Context is handed over once
 * with init (AudioCacheService does it in onCreate); until then there is no network.
 * Needs ACCESS_NETWORK_STATE.
 */
public final class NetworkState {

    /**
     * Volatile so a Context set by init on one thread is seen by checks made on others.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // The application Context is kept rather than the caller's, so a stored Activity is not
        // held past its life.
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A connected mobile or other non-Wi-Fi network gives false here but true from
        // isConnected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
