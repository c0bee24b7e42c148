/*
 * Reports whether the device has an active network that is both connected and available; a missing
 * service or no active network gives false.
 */
package com.ixsavio.juhe.location.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkChecker {

    /**
     * 判断网络是否连接
     */
    static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
