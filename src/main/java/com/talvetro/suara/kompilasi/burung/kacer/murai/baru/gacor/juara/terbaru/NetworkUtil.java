package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks without a context argument. AudioApplication sets the context once when the
 * process starts.
 */
final class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True while the active network is connected.
     */
    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the active network is connected or connecting.
     */
    static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
