/*
 * Opens the release build of a WeChat mini program at its pay page from a JSON string. The JSON
 * must contain appid, gid, requestParam and jsonType. The WeChat API object is created once and
 * kept in a static field, so the appid of the first call is used for every later call. Bad JSON or
 * a missing key reports onFail 6004. This method never calls onSuccess.
 */
package com.ixsavio.juhe.miniprogram;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixsavio.juhe.location.base.CallBack;

import org.json.JSONException;
import org.json.JSONObject;

public final class MiniProgramLauncher {
    //微信 api
    private static IWXAPI api = null;

    /**
     * 唤醒微信钱包支付
     *
     * @param callBack       唤醒结果
     * @param miniProgramStr 小程序支付 json 参数
     */
    public static void jumpSmallProgram(Context context, CallBack callBack, String miniProgramStr) {
        Log.i("JUHE/A/", "--jumpSmallProgram--start--\n" + miniProgramStr);
        try {
            JSONObject miniProgramJson = new JSONObject(miniProgramStr);

            String appId = miniProgramJson.getString("appid");
            String gid = miniProgramJson.getString("gid");
            String requestParam = miniProgramJson.getString("requestParam");
            int jsonType = miniProgramJson.getInt("jsonType");

            String params;
            // With jsonType 0 the type is left out of the path. For example, requestParam "abc"
            // gives "pages/pay/pay?json=abc", and jsonType 2 gives
            // "pages/pay/pay?json=abc&jsonType=2". requestParam goes into the path unchanged, with
            // no URL encoding.
            if (jsonType == 0) {
                params = "json=" + requestParam;
            } else {
                params = "json=" + requestParam + "&jsonType=" + jsonType;
            }
            if (api == null) {
                api = WXAPIFactory.createWXAPI(context, appId, false);
            }
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = gid;  // 填小程序原始ID
            req.path = "pages/pay/pay?" + params;////拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            // The send result is not checked, so a failed launch reports nothing to the callback.
            api.sendReq(req);
            Log.i("JUHE/A/", "--jumpSmallProgram--end--");
        } catch (JSONException e) {
            callBack.onFail(6004, "小程序参数异常");
        }
    }
}
