/*
 * Checks the report that JuHe.location returns. The report is a JSON object with merchant, gps,
 * network and ip fields, where each coordinate or merchant pair is a DataEncoder-encoded object
 * and the whole string is DataEncoder-encoded again. Each test sets fix ages and what the lookup
 * URL returns, then compares the callback's JSON with the string report() builds. Fields fall back
 * to the empty string for a stale fix or an unusable lookup answer. A report made from an activity
 * is answered on the main thread, and a missing active network fails at once with 6005.
 */
package com.ixsavio.juhe.location.store;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.ixsavio.juhe.location.store.LocationCacheTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.ixsavio.juhe.RecordingCallBack;
import com.ixsavio.juhe.location.base.DataEncoder;
import com.ixsavio.juhe.location.base.JuHe;

import com.sun.net.httpserver.HttpServer;

import iplookup.IpLookupServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Jobs 4 and 5: the location report, with the IP lookup stand-in answering through the JVM's proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {
    private final long now = System.currentTimeMillis();
    private Application app;
    private ShadowLocationManager locations;
    private IpLookupServer lookup;

    @Before
    public void setUp() throws Exception {
        lookup = new IpLookupServer("310000", "上海市");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lookup.port()));
        app = RuntimeEnvironment.getApplication();
        // Only fine permission is granted. The gps field is filled only in tests that give GPS a
        // fix.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        // Every test has a network fix 5 seconds old, so the network field is filled in each
        // report.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 39.9, 116.4, now - 5000));
        // The report object is static and outlives a test in Robolectric's shared sandbox.
        Field field = LocationFetcher.class.getDeclaredField("locationJson");
        field.setAccessible(true);
        JSONObject report = (JSONObject) field.get(null);
        // A fresh keys() iterator is taken for each removal, because removing through the object
        // while holding one iterator would disturb that iterator.
        while (report.keys().hasNext()) {
            report.remove(report.keys().next());
        }
    }

    @After
    public void tearDown() {
        lookup.stop();
        // Clearing the properties keeps later tests in the same JVM from sending HTTP through a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The expected and actual values are compared as encoded strings, so the keys must be inserted
     * in this order, because Android's JSONObject keeps insertion order in toString.
     */
    private static String report(Object merchant, Object gps, Object network, String ip) throws Exception {
        JSONObject report = new JSONObject();
        report.put("merchant", merchant).put("gps", gps).put("network", network).put("ip", ip);
        return DataEncoder.encode(report.toString());
    }

    @Test
    public void reportHoldsFreshFixesAndTheCity() throws Exception {
        JuHe.init(app);
        // A fix that comes after init reaches the report: the report refreshes the cache first.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.25, 121.5, now - 5000));
        RecordingCallBack callBack = new RecordingCallBack();
        JuHe.location(app, callBack);
        // The merchant's report, asked for before the first is sent, keeps gps and network from the
        // report before and leaves that report as it was.
        RecordingCallBack merchant = new RecordingCallBack();
        JuHe.location(app, merchant, "m1001", "k-secret");
        callBack.await();
        // Both fixes are 5 seconds old and so appear. The ip field is the cname ("上海市") the lookup
        // server was started with.
        assertEquals(report("", DataEncoder.encode("31.25", "121.5"), DataEncoder.encode("39.9", "116.4"), "上海市"),
                callBack.json);
        merchant.await();
        assertEquals(report(DataEncoder.encode("m1001", "k-secret"), DataEncoder.encode("31.25", "121.5"),
                DataEncoder.encode("39.9", "116.4"), "上海市"), merchant.json);
    }

    @Test
    public void staleFixAndNoLookupAnswerGiveEmptyFields() throws Exception {
        // An 11-minute-old GPS fix counts as stale, so gps is empty while the 5-second-old network
        // fix stays.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.25, 121.5, now - 11 * 60 * 1000));
        // Stopping the server before the report makes the lookup connection fail, so HttpUtils.get
        // returns null and ip is empty.
        lookup.stop();
        JuHe.init(app);
        RecordingCallBack callBack = new RecordingCallBack();
        JuHe.location(app, callBack);
        callBack.await();
        assertEquals(report("", "", DataEncoder.encode("39.9", "116.4"), ""), callBack.json);
    }

    @Test
    public void lookupPageWithoutTheObjectGivesEmptyIp() throws Exception {
        // This page answers 200 with text that has no JSON object. Length 0 in sendResponseHeaders
        // sends the body chunked.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("Service unavailable".getBytes("UTF-8"));
            exchange.close();
        });
        page.start();
        System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
        JuHe.init(app);
        RecordingCallBack callBack = new RecordingCallBack();
        JuHe.location(app, callBack);
        callBack.await();
        // The page is stopped only after the callback has answered, so the lookup request is
        // served first.
        page.stop(0);
        assertEquals(report("", "", DataEncoder.encode("39.9", "116.4"), ""), callBack.json);
    }

    @Test
    public void activityGetsTheReportOnTheMainThread() throws Exception {
        JuHe.init(app);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingCallBack callBack = new RecordingCallBack();
        JuHe.location(host, callBack);
        callBack.await();
        // No GPS fix is set in this test, so gps is empty.
        assertEquals(report("", "", DataEncoder.encode("39.9", "116.4"), "上海市"), callBack.json);
        // await idles the main looper on the test thread, so the same thread here shows the answer
        // was posted to the main looper rather than delivered on the worker.
        assertSame(Thread.currentThread(), callBack.thread);
    }

    @Test
    public void noNetworkFails() {
        // A null active network fails synchronously with 6005, so the callback is checked without
        // await.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JuHe.init(app);
        RecordingCallBack callBack = new RecordingCallBack();
        JuHe.location(app, callBack);
        assertEquals(6005, callBack.failCode);
        assertFalse(callBack.succeeded);
    }
}
