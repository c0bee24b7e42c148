/*
 * Checks PermissionsActivity, the screen that JuHe.requestLocationPermissions starts, against each
 * of its outcomes. With permission granted and a provider on, it succeeds with null JSON. A denial
 * fails with 6001 or 6002, depending on whether a rationale should be shown. With both providers
 * off, it shows a dialog: cancel fails with 6003, and the settings button waits for the settings
 * screen's result before checking the providers again. Each test calls the SDK from a host
 * activity, builds the started intent into the screen, and drives permission answers and dialog
 * buttons through Robolectric shadows.
 */
package com.ixsavio.juhe.location.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.ixsavio.juhe.RecordingCallBack;
import com.ixsavio.juhe.location.base.JuHe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Job 3: JuHe.requestLocationPermissions and the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    /**
     * The order matches the screen's request, and answer asserts that array exactly.
     */
    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        // GPS is on and the SDK is initialised with the application before every test, so only
        // permission and provider state vary per test.
        JuHe.init(app);
    }

    /**
     * Calls the SDK from an Activity of the host app and opens the screen it started.
     */
    private Activity open(RecordingCallBack callBack) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JuHe.requestLocationPermissions(host, callBack);
        // Robolectric records the started intent instead of launching it. Building it with setup
        // runs the screen's creation, where it checks permission and either finishes or requests.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
    }

    private void answer(Activity screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // The same result is given for both permissions. The shadow grant state is separate from
        // this array, so tests that expect success grant in the shadow first, because the screen
        // checks again.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    @Test
    public void grantedWithLocationOnSucceedsAndCloses() {
        // Granted before the screen opens, the screen succeeds during setup without any request
        // and finishes.
        shadowOf(app).grantPermissions(LOCATION);
        RecordingCallBack callBack = new RecordingCallBack();
        Activity screen = open(callBack);
        assertTrue(callBack.succeeded);
        assertNull(callBack.json);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void grantedInTheRequestChecksAgain() {
        RecordingCallBack callBack = new RecordingCallBack();
        Activity screen = open(callBack);
        // Without permission, the screen has requested and gives no answer until the result
        // arrives.
        assertFalse(callBack.succeeded);
        shadowOf(app).grantPermissions(LOCATION);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        assertTrue(callBack.succeeded);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedFailsWithOrWithoutRationale() {
        // With the rationale flag true, a denial fails with 6001. After the flag is set false, the
        // next denial gives 6002.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        RecordingCallBack denied = new RecordingCallBack();
        Activity screen = open(denied);
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(6001, denied.failCode);
        assertTrue(screen.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        RecordingCallBack dontAskAgain = new RecordingCallBack();
        answer(open(dontAskAgain), PackageManager.PERMISSION_DENIED);
        assertEquals(6002, dontAskAgain.failCode);
    }

    /**
     * Permission granted, both providers off: the screen shows its dialog.
     */
    private Activity openWithLocationOff(RecordingCallBack callBack) {
        shadowOf(app).grantPermissions(LOCATION);
        // Permission is granted, so the screen goes past the permission step and finds both
        // providers off.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(NETWORK_PROVIDER, false);
        Activity screen = open(callBack);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The support-library AlertDialog puts its title in the appcompat alertTitle view, so the
        // title is looked up by that id.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("提示", title.getText().toString());
        return screen;
    }

    private void click(int which, String text) {
        Button button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        assertEquals(text, button.getText().toString());
        button.performClick();
        // Idling runs whatever the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationOffCancelFails() {
        RecordingCallBack callBack = new RecordingCallBack();
        Activity screen = openWithLocationOff(callBack);
        click(DialogInterface.BUTTON_NEGATIVE, "取消");
        assertEquals(6003, callBack.failCode);
        assertTrue(screen.isFinishing());
    }

    private RecordingCallBack backFromSettings(boolean locationTurnedOn) {
        RecordingCallBack callBack = new RecordingCallBack();
        Activity screen = openWithLocationOff(callBack);
        // The positive button starts the location source settings screen for a result, and no
        // callback fires until that result returns.
        click(DialogInterface.BUTTON_POSITIVE, "去设置");
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertFalse(callBack.succeeded || callBack.failCode != 0);

        // The provider state is set before the result is delivered. The outcome follows the
        // provider check made on return, not the RESULT_CANCELED code that is sent.
        locations.setProviderEnabled(GPS_PROVIDER, locationTurnedOn);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        return callBack;
    }

    @Test
    public void settingsReturnChecksLocationAgain() {
        // Each call opens a new screen. GPS still off on return gives 6003, and GPS turned on
        // gives success.
        assertEquals(6003, backFromSettings(false).failCode);
        assertTrue(backFromSettings(true).succeeded);
    }
}
