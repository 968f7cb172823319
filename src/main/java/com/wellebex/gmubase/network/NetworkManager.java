/*
 * Answers connectivity questions from the ConnectivityManager's active network through a lazily
 * created singleton. Both checks share getActiveNetworkInfo and treat a missing
 * ConnectivityManager or no active network as not connected.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Network state through ConnectivityManager.
 */
public class NetworkManager {
    private static NetworkManager mInstance;

    public static synchronized NetworkManager getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        // isNetworkConnected always passes null, so it always uses the HybridCore context; isWifi
        // does so only when its caller passes null.
        if (context == null) {
            context = HybridCore.getInstance().getContext();
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo(null);
        return info != null && info.isConnected();
    }

    public boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
