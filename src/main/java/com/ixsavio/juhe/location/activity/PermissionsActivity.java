/*
 * Runs the location permission and location-service check for a caller that supplies a CallBack.
 * The static start stores that callback, asks LocationFetcher to refresh its cache and then
 * launches this activity, whose onCreate runs checkPermissions. The permission prompt and the
 * settings screen both return here and loop back into checkPermissions until either the check
 * passes or the user declines. A pass gives onSuccess(null); each failure reports onFail with its
 * code (6001 denied, 6002 never ask again, 6003 location off). The activity finishes after any of
 * these outcomes.
 */
package com.ixsavio.juhe.location.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.ixsavio.address.R;
import com.ixsavio.juhe.location.store.LocationFetcher;
import com.ixsavio.juhe.location.base.CallBack;

/**
 * 权鉴
 **/
public class PermissionsActivity extends Activity {
    /**
     * Request codes that tell this activity's two result callbacks apart. permissionRequestCode
     * must stay a final int with a constant value, because the switch in
     * onRequestPermissionsResult uses it as a case label.
     */
    private final int gpsSettingsRequestCode = 6;
    private final int permissionRequestCode = 7;
    /**
     * Static, so it is shared between start and the activity instance that start launches. A
     * second start call replaces it, and an activity that is still open then reports to the newer
     * callback.
     */
    private static CallBack callBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkPermissions();
    }

    /**
     * Both fine and coarse location must already be granted. It then needs either the GPS or the
     * network provider to be on, as LocationFetcher.isLocationEnabled reports.
     */
    private void checkPermissions() {
        //定位权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //有权限后，判断GPS是否开启
            if (!LocationFetcher.isLocationEnabled(this)) {
                //显示提示GPS开启
                showGpsDialog();
            } else {
                // The success result carries no data; the caller reads the location later through
                // LocationFetcher.
                if (callBack != null)
                    callBack.onSuccess(null);
                finish();
            }
        } else {
            // The user's answer comes back through onRequestPermissionsResult with
            // permissionRequestCode.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first grant result is checked, which is fine location because it is listed
        // first in the request.
        switch (requestCode) {
            case permissionRequestCode:
                //再次尝试获取定位权限
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    //判断是否选择了永不提问
                    if (permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        callBack.onFail(6002, "用户定位权限选择了不再询问");
                        finish();
                    } else {
                        callBack.onFail(6001, "用户定位权限选择了拒绝");
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示系统设置窗口，并且跳转至GPS设置
     */
    private void showGpsDialog() {
        // The dialog has two exits. The positive button opens the system location settings, and
        // the result comes back to onActivityResult. The negative button ends with 6003.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        dialog.setTitle("提示");
        dialog.setMessage("当前应用需要打开定位功能。\n\n请点击\"设置\"-\"定位服务\"-打开定位功能。");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, gpsSettingsRequestCode);
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callBack.onFail(6003, "用户GPS没有打开");
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Call this before the activity can be used, since it sets the callback that the result paths
     * report to. Asking for location updates here lets a fix start arriving while the permission
     * checks run. That request does nothing until permission is granted and a provider is enabled.
     */
    public static void start(Context context, CallBack callBack) {
        PermissionsActivity.callBack = callBack;
        LocationFetcher.requestLocationUpdates(context);
        Intent intent = new Intent(context, PermissionsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code of the settings screen is ignored. Only the provider state after the
        // user returns decides the outcome, and checkPermissions runs again if location is now on.
        if (requestCode == gpsSettingsRequestCode) {
            if (!LocationFetcher.isLocationEnabled(this)) {
                callBack.onFail(6003, "用户GPS没有打开");
                finish();
            } else {
                checkPermissions();
            }
        }
    }
}
