/*
 * Checks that JuHe.init saves each provider's last known fix into LocationStore, GPS under
 * "location1" and network under "location2", as "latitude,longitude" with the fix's own time, and
 * only when location permission is granted. It also checks that fixes 30 and 40 seconds old lead
 * to no update request, while a fix 2 minutes old registers one GPS listener. That listener
 * ignores an older live fix, saves a newer one, and then unregisters from every provider.
 */
package com.ixsavio.juhe.location.store;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ixsavio.juhe.location.base.JuHe;
import com.ixsavio.juhe.location.model.LocationRecord;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Jobs 1 and 2: JuHe.init primes the cache, the listener keeps it fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationCacheTest {
    private Application app;
    private ShadowLocationManager locations;
    /**
     * Captured once per test instance, so the times given to fixes and the times asserted come
     * from the same clock reading.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Package-private and static so LocationReportTest can import it. The elapsed-realtime stamp
     * is set alongside the wall-clock time the SDK stores.
     */
    static Location fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        // Both providers are enabled in every test, so only permission and fix ages decide what
        // gets saved.
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
    }

    @Test
    public void initSavesTheLastKnownFixOfEachProvider() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.25, 121.5, now - 30000));
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 39.9, 116.4, now - 40000));

        JuHe.init(app);

        LocationRecord gps = LocationStore.load("location1");
        assertEquals("31.25,121.5", gps.address);
        // The saved time is the fix's time (now - 30000), not the moment init ran.
        assertEquals(now - 30000, gps.time);
        assertEquals("39.9,116.4", LocationStore.load("location2").address);
        // Both fixes are younger than a minute: no live updates are asked for.
        assertTrue(locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        assertTrue(locations.getLocationUpdateListeners(NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void initWithoutPermissionSavesNothing() {
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.25, 121.5, now - 30000));

        JuHe.init(app);

        // With nothing saved, load still returns a record whose address is the empty string.
        assertEquals("", LocationStore.load("location1").address);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void listenerSavesANewerLiveFixAndStops() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // A fix 120 seconds old is past the one-minute freshness seen above, so init registers
        // exactly one GPS listener.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 31.25, 121.5, now - 120000));
        JuHe.init(app);
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());

        // An older live fix is not saved and the listener stays.
        locations.simulateLocation(fix(GPS_PROVIDER, 1, 2, now - 180000));
        // Past the listener's 500 ms minimum time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The live fix at 180 seconds is older than the saved fix at 120 seconds, so the saved
        // address stays.
        assertEquals("31.25,121.5", LocationStore.load("location1").address);
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());

        // A fix stamped now is newer than the saved one, so it replaces the address and the
        // listener removes itself from all providers.
        locations.simulateLocation(fix(GPS_PROVIDER, 30.5, 114.3, now));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30.5,114.3", LocationStore.load("location1").address);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void listenerSavesANetworkFixUnderItsKey() {
        // Coarse permission only, so only the network fix arrives and "location1" stays empty.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        JuHe.init(app);

        locations.simulateLocation(fix(NETWORK_PROVIDER, 22.5, 114.1, now));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("22.5,114.1", LocationStore.load("location2").address);
        assertEquals("", LocationStore.load("location1").address);
    }
}
