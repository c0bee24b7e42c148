/*
 * Stores location fixes as small JSON strings in a private SharedPreferences file, one key per
 * source. init must run before save or load, because both throw a RuntimeException while
 * preferences is null.
 */
package com.ixsavio.juhe.location.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsavio.juhe.location.model.LocationRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位缓存仓库
 */
public class LocationStore {

    private static SharedPreferences preferences;

    /**
     * 初始化
     */
    public static void init(Context context) {
        preferences = context.getSharedPreferences("juhe_location", Context.MODE_PRIVATE);
    }

    /**
     * 保存数据
     */
    public static boolean save(String cacheKey, LocationRecord location) {
        if (preferences == null) {
            throw new RuntimeException("请先调用JuHe.init(Context context)进行初始化");
        }
        try {
            if (!"".equals(load(cacheKey).toString()) && location.time > load(cacheKey).time) {
                JSONObject object = new JSONObject();
                object.put("address", location.address);
                // The field name "locaitonTime" must match the one that load reads. Otherwise
                // entries already stored would read back with time 0.
                object.put("locaitonTime", location.time);
                // apply writes to disk in the background, but the in-memory value changes at once.
                // A load right after therefore sees the new record.
                preferences.edit().putString(cacheKey, object.toString()).apply();
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 加载数据
     */
    public static LocationRecord load(String cacheKey) {
        if (preferences == null) {
            throw new RuntimeException("请先调用JuHe.init(Context context)进行初始化");
        }

        LocationRecord location = new LocationRecord();
        try {
            if (!"".equals(preferences.getString(cacheKey, ""))) {
                JSONObject object = new JSONObject(preferences.getString(cacheKey, ""));
                location.address = object.getString("address");
                location.time = object.getLong("locaitonTime");
            }
        } catch (JSONException e) {
        }
        return location;
    }
}
