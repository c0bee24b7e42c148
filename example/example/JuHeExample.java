/*
 * Drives the SDK's public calls in order, the way a host app would, inside a Robolectric activity,
 * and prints each callback's outcome. The setup comes first. A loopback IP lookup server is
 * reached through the JVM's HTTP proxy properties. The shadow location manager gets an enabled GPS
 * provider with a last known fix before JuHe.init runs. Then the permission screen's request is
 * answered with both permissions granted. Two location reports, one plain and one with merchant
 * data, are awaited, a mini program jump is made, and the lookup server is stopped.
 */
package example;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.ixsavio.juhe.RecordingCallBack;
import com.ixsavio.juhe.location.activity.PermissionsActivity;
import com.ixsavio.juhe.location.base.JuHe;

import iplookup.IpLookupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * What a host app does with the SDK, run under Robolectric: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class JuHeExample {

    /**
     * Prints one of three outcomes. It shows onSuccess with its JSON when succeeded is set,
     * otherwise onFail when failCode is non-zero, otherwise "no answer", since RecordingCallBack
     * leaves failCode at 0 until onFail runs.
     */
    private static void print(String call, RecordingCallBack answer) {
        System.out.println(call + " -> " + (answer.succeeded ? "onSuccess(" + answer.json + ")"
                : answer.failCode != 0 ? "onFail(" + answer.failCode + ", " + answer.message + ")" : "no answer"));
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout so the SDK's log lines appear between the
        // printed results.
        ShadowLog.stream = System.out;
        IpLookupServer lookup = new IpLookupServer("310000", "上海市");
        // With these proxy properties, plain http URLs opened by HttpURLConnection go to the
        // loopback server's chosen port while the SDK's URL stays as it is.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lookup.port()));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // The provider and fix are put in place before any SDK call, so every later location read
        // finds them.
        shadowOf(host.getSystemService(LocationManager.class)).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(host.getSystemService(LocationManager.class)).setLastKnownLocation(GPS_PROVIDER, fix);

        JuHe.init(host);

        RecordingCallBack permissions = new RecordingCallBack();
        JuHe.requestLocationPermissions(host, permissions);
        // requestLocationPermissions only records a started intent under Robolectric, so the
        // intent is built into a real PermissionsActivity here, and its setup issues the
        // permission request.
        Activity screen = Robolectric.buildActivity(PermissionsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The user grants both permissions in the system's request.
        shadowOf(host.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The answer reuses the request code and permission array the screen asked with, so the
        // screen matches it to its own request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        print("requestLocationPermissions", permissions);

        RecordingCallBack report = new RecordingCallBack();
        // The report is answered on a worker thread that posts to the main looper, so await idles
        // that looper until the callback runs.
        JuHe.location(host, report);
        report.await();
        print("location", report);

        RecordingCallBack merchantReport = new RecordingCallBack();
        JuHe.location(host, merchantReport, "m1001", "merchant-key");
        merchantReport.await();
        print("location with merchant", merchantReport);

        RecordingCallBack jump = new RecordingCallBack();
        // As traced in MiniProgramLauncherTest, gid becomes the request's user name and the path
        // becomes pages/pay/pay?json=order-42&jsonType=1, because jsonType is non-zero.
        JuHe.smallProgramJump(host, jump,
                "{\"appid\":\"wx0123456789\",\"gid\":\"gh_0123456789\",\"requestParam\":\"order-42\",\"jsonType\":1}");
        print("smallProgramJump", jump);
        // Stopping the server frees its loopback port once the run ends.
        lookup.stop();
    }
}
