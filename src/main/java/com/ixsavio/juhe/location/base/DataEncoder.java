package com.ixsavio.juhe.location.base;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataEncoder {
    public static JSONObject encode(String latitude, String longitude) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Adds the bytes of a fixed key to the bytes of the input (padding the shorter with zeros),
     * joins the sums with commas and Base64-encodes the result.
     */
    public static String encode(String baseStr) {
        StringBuilder sb = new StringBuilder();
        byte[] key = "1s水@#!%$.△▓♬卍♊✿".getBytes();
        byte[] val = baseStr.getBytes();

        int maxLen = key.length > val.length ? key.length : val.length;
        for (int i = 0; i < maxLen; i++) {
            byte k = key.length > i ? key[i] : 0;
            byte v = val.length > i ? val[i] : 0;
            sb.append(v + k).append(",");
        }

        return Base64.encodeToString(sb.toString().substring(0, sb.length() - 1).getBytes(), Base64.NO_WRAP);
    }
}
