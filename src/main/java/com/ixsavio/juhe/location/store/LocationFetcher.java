/*
 * Builds an encoded location report and delivers it to a CallBack. requestLocationUpdates
 * refreshes two LocationStore entries, one for GPS and one for network, from each provider's last
 * known fix. When those fixes are stale or missing it also registers locationListener, which saves
 * newer fixes and then unregisters. locate copies cache entries younger than ten minutes into the
 * shared static locationJson, while locateWithMerchant writes only the merchant field. Fields
 * written by an earlier call stay in locationJson until they are overwritten. Both callers hold
 * the lock on locationJson while fetchIpAndReport snapshots it, then a worker thread adds the "ip"
 * field and reports. LocationStore.init must run first, because LocationStore throws without it.
 */
package com.ixsavio.juhe.location.store;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.ixsavio.juhe.location.base.CallBack;
import com.ixsavio.juhe.location.base.DataEncoder;
import com.ixsavio.juhe.location.model.LocationRecord;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.cq.clog.CLog;

/**
 * 定位管理
 **/
public final class LocationFetcher {
    //gps 缓存的 key
    private static String gpsCacheKey = "location1";
    //network 缓存的 key
    private static String networkCacheKey = "location2";

    //定位 管理类
    private static LocationManager locationManager;
    //设置GPS定位信息的刷新频率(毫秒)
    private static long refreshIntervalMillis = 1 * 60 * 1000;
    //缓存过期时长(10分钟)
    private static long cacheExpiryMillis = refreshIntervalMillis * 10;

    /**
     * 初始化系统地理位置管理器
     */
    public static void initLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final JSONObject locationJson = new JSONObject();

    /**
     * 定位
     */
    public static void locateWithMerchant(Context context, String merchantId, String merchantKey, CallBack callBack) {
        // The lock serialises writers of the shared locationJson. This keeps one caller's merchant
        // value from reaching another caller's snapshot.
        synchronized (locationJson) {
            try {
                locationJson.put("merchant", DataEncoder.encode(merchantId, merchantKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fetchIpAndReport(context, callBack);
        }
    }

    /**
     * 定位
     */
    public static void locate(Context context, CallBack callBack) {
        ///触发 locationManager 刷新
        requestLocationUpdates(context);
        synchronized (locationJson) {
            try {
                locationJson.put("merchant", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // fillCachedLocations reads only the cache. A fix that arrives from the update request
            // above counts only on a later call.
            fillCachedLocations(context, callBack);
        }
    }

    /**
     * 根据缓存逻辑回填坐标
     */
    private static void fillCachedLocations(Context context, CallBack callBack) {
        // A fix counts only if it is younger than cacheExpiryMillis (600000 ms) and not empty. For
        // example, a fix saved 5 minutes ago gives 300000 < 600000, so it is encoded; a fix 12
        // minutes old gives 720000, so "gps" becomes "".
        if (System.currentTimeMillis() - LocationStore.load(gpsCacheKey).time < cacheExpiryMillis &&
                !"".equals(LocationStore.load(gpsCacheKey).address)) {
            // Because the cached address is "latitude,longitude", index 0 is the latitude and
            // index 1 is the longitude. These go to DataEncoder.encode as two separate arguments.
            String[] point = LocationStore.load(gpsCacheKey).address.split(",");
            try {
                locationJson.put("gps", DataEncoder.encode(point[0], point[1]));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                locationJson.put("gps", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (System.currentTimeMillis() - LocationStore.load(networkCacheKey).time < cacheExpiryMillis &&
                !"".equals(LocationStore.load(networkCacheKey).address)) {
            String[] point = LocationStore.load(networkCacheKey).address.split(",");
            try {
                locationJson.put("network", DataEncoder.encode(point[0], point[1]));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                locationJson.put("network", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fetchIpAndReport(context, callBack);
    }

    /**
     * IP地址获取 ，最后上报
     */
    private static void fetchIpAndReport(final Context context, final CallBack callBack) {
        // With no connection, this fails with 6005 on the caller's thread, still under the
        // caller's lock. No thread is started in that case.
        if (!NetworkChecker.isNetworkConnected(context)) {
            callBack.onFail(6005, "无网络连接");
            return;
        }
        // Copied under the caller's lock, so a later locate does not change this report.
        final String snapshot = locationJson.toString();
        // The network call runs on a new plain thread each time, not on a shared pool.
        Thread thread = Executors.defaultThreadFactory().newThread(new Runnable() {
            @Override
            public void run() {
                String url = "http://pv.sohu.com/cityjson?ie=utf-8";
                String result = HttpUtils.get(url);
                try {
                    final JSONObject report = new JSONObject(snapshot);
                    // Takes the text from the first "{" to the first "}" and sends its "cname"
                    // field as "ip". A null response, or one without that object, sends "".
                    String value = "";
                    if (result != null) {
                        try {
                            value = new JSONObject(result.substring(result.indexOf("{"), result.indexOf("}") + 1)).getString("cname");
                        } catch (JSONException | StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    report.put("ip", value);
                    // onSuccess runs on the UI thread only when the context is an Activity. For
                    // any other context it runs on this worker thread.
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(DataEncoder.encode(report.toString()));
                            }
                        });
                    } else {
                        callBack.onSuccess(DataEncoder.encode(report.toString()));
                    }
                } catch (JSONException e) {
                    // If the snapshot cannot be rebuilt or the "ip" field cannot be added, the
                    // report is sent without "ip". It then runs on the worker thread, whatever the
                    // context.
                    callBack.onSuccess(DataEncoder.encode(snapshot));
                }
            }
        });
        thread.start();
    }

    /**
     * 检查地理位置是打开
     */
    public static boolean isLocationEnabled(Context context) {
        //获取系统测位服务管理
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns true when either provider is on, so network location alone is enough. A missing
        // service returns false.
        if (locationManager != null) {
            //判断GPS是否开启
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            //判断基站（网络）是否开启
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return gps || network;
        }
        return false;
    }

    /**
     * One listener serves every provider. Only fixes from the network or GPS provider are saved.
     * After the first save that succeeds, removeUpdates drops the listener for all providers, so a
     * network fix also stops the GPS updates. It uses the static locationManager, which
     * initLocationManager sets before any registration.
     */
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                LocationRecord locationRecord = new LocationRecord();
                locationRecord.address = location.getLatitude() + "," + location.getLongitude();
                locationRecord.time = location.getTime();
                if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    // save returns true only when this fix is newer than the cached one. An older
                    // or equal fix leaves the listener registered.
                    if (LocationStore.save(networkCacheKey, locationRecord)) {
                        locationManager.removeUpdates(locationListener);
                    }
                } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    if (LocationStore.save(gpsCacheKey, locationRecord)) {
                        locationManager.removeUpdates(locationListener);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * 强制刷新 or 更新缓存
     */
    public static void requestLocationUpdates(final Context context) {
        //初始化 locationManager
        initLocationManager(context);
        //判断定位服务是否开启
        if (!isLocationEnabled(context)) {
            CLog.log().d("用户GPS没有打开");
            return;
        }
        //定位权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            CLog.log().d("用户定位权限选择了拒绝");
            return;
        }

        if (locationManager != null) {
            //获取当前可以用的定位方式
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                //查看定位是否可以用
                Location currentLocation = locationManager.getLastKnownLocation(provider);
                if (currentLocation != null) {
                    //继续选取定位时间最新的
                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.address = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
                    locationRecord.time = currentLocation.getTime();
                    if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                        // save keeps the newer of the cached fix and this one. The load below
                        // therefore reads the latest time known for this source.
                        LocationStore.save(networkCacheKey, locationRecord);
                        // Updates are requested only when the latest fix is older than
                        // refreshIntervalMillis (60000 ms). For example, a fix 90 s old gives
                        // 90000 > 60000, so the listener is registered; a fix 30 s old is used as
                        // is.
                        if (System.currentTimeMillis() - LocationStore.load(networkCacheKey).time >
                                refreshIntervalMillis) {
                            // This asks for fixes every 500 ms with almost no distance limit.
                            // Callbacks come on the Looper of the calling thread.
                            locationManager.requestLocationUpdates(provider, 500, 0.0000001f, locationListener);
                        }
                    } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
                        LocationStore.save(gpsCacheKey, locationRecord);
                        if (System.currentTimeMillis() - LocationStore.load(gpsCacheKey).time >
                                refreshIntervalMillis) {
                            locationManager.requestLocationUpdates(provider, 500, 0.0000001f, locationListener);
                        }
                    }
                } else {
                    //可能当前定位方式，最后一次记录的是空，不能够使用，这里就用最小距离来进行定位
                    locationManager.requestLocationUpdates(provider, 500, 0.0000001f, locationListener);
                }
            }
        }
    }
}
