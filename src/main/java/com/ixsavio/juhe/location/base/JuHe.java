/*
 * Static entry points for the SDK, each passing the caller's context and CallBack on to a
 * permission, location or mini-program helper. init turns on logging, sets up the location manager
 * and the store, then starts location updates.
 */
package com.ixsavio.juhe.location.base;

import android.content.Context;

import com.ixsavio.juhe.location.activity.PermissionsActivity;
import com.ixsavio.juhe.location.store.LocationFetcher;
import com.ixsavio.juhe.location.store.LocationStore;
import com.ixsavio.juhe.miniprogram.MiniProgramLauncher;

import xyz.cq.clog.CLog;

public final class JuHe {

    public static void requestLocationPermissions(Context context, CallBack callBack) {
        PermissionsActivity.start(context, callBack);
    }

    public static void location(Context context, CallBack callBack) {
        LocationFetcher.locate(context, callBack);
    }

    /**
     * Reorders the arguments for the merchant-aware lookup, which takes the merchant id and key
     * before the callback.
     */
    public static void location(Context context, CallBack callBack,String merchantId,String merchantKey){
        LocationFetcher.locateWithMerchant(context,merchantId,merchantKey,callBack);

    }

    public static void smallProgramJump(Context context, CallBack callBack,String miniProgramStr){
        MiniProgramLauncher.jumpSmallProgram(context,callBack,miniProgramStr);
    }


    public static void init(Context context) {
        CLog.INSTANCE.isLog(true);
        CLog.log().i("JuHe SDK version is 1.0.4");
        LocationFetcher.initLocationManager(context);
        LocationStore.init(context);
        // Starts location updates last, after the manager and the store have been set up.
        LocationFetcher.requestLocationUpdates(context);
    }
}
