/*
 * Exercises each LocationStreamer call under Robolectric, with fixes delivered through
 * ShadowLocationManager as posts to the main looper. setUp gives every test the same start: fine
 * permission granted, location on, streamer initialised. Each test changes only what it examines,
 * pushes fixes with simulateLocation and runs queued callbacks with idleMainLooper. It then
 * asserts on TestObserver values, completion or errors, including the platform LocationRequest the
 * library registered.
 */
package com.library.vyom.location.entrypoint;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.library.vyom.location.datasource.LocationDataSource.LocationType;
import com.library.vyom.location.datasource.LocationGooglePlayServicesDataSource;
import com.library.vyom.location.models.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Each LocationStreamer call, on the Play services stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationStreamerTest {

    private Application application;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = shadowOf(application.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        // Without this, every streamer call throws at once, as LocationStreamerUninitialisedTest
        // checks.
        LocationStreamer.initialise(application);
    }

    /**
     * Builds a fused fix with accuracy 5 m and time 1000 ms, which assertions match exactly.
     * Elapsed realtime is the latitude truncated to a whole number times 10 s. So fix(1, 1) sits
     * at 10 s, fix(2, 2) at 20 s and fix(12.97, 77.59) at 120 s, leaving 10 s between the numbered
     * fixes of one stream.
     */
    private static android.location.Location fix(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(1000L);
        // The provider drops fixes closer in time than the request's fastest interval.
        location.setElapsedRealtimeNanos((long) latitude * 10_000_000_000L);
        return location;
    }

    /**
     * Zero delta: values pass from platform fix to library Location without arithmetic, so they
     * must match exactly.
     */
    private static void assertAt(Location location, double latitude, double longitude) {
        assertEquals(latitude, location.getLatitude(), 0);
        assertEquals(longitude, location.getLongitude(), 0);
    }

    @Test
    public void lastKnownEmitsTheCachedFixOrFailsWithout() {
        // With nothing cached yet, LAST_KNOWN fails with this message instead of emitting a null
        // value.
        TestObserver<Location> none = LocationStreamer.getOneTimeLocation(LocationType.LAST_KNOWN).test();
        idleMainLooper();
        none.assertErrorMessage("location returned was null");

        // Once a fused fix is cached, the same call completes with it, carrying accuracy and time
        // over too.
        locationManager.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(12.97, 77.59));
        TestObserver<Location> observer = LocationStreamer.getOneTimeLocation(LocationType.LAST_KNOWN).test();
        idleMainLooper();
        observer.assertComplete();
        Location location = observer.values().get(0);
        assertAt(location, 12.97, 77.59);
        assertEquals(5f, location.getAccuracy(), 0);
        assertEquals(1000L, location.getTime());
    }

    @Test
    public void freshAsksForOneHighAccuracyFixAndRemovesTheCallback() {
        TestObserver<Location> observer = LocationStreamer.getOneTimeLocation(LocationType.FRESH).test();
        idleMainLooper();
        // FRESH registers one platform request, pinned here to a 1000 ms interval and max delay,
        // high accuracy and a single update.
        android.location.LocationRequest request =
                locationManager.getLocationRequests(LocationManager.FUSED_PROVIDER).get(0);
        assertEquals(1000L, request.getIntervalMillis());
        assertEquals(1000L, request.getMaxUpdateDelayMillis());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, request.getQuality());
        assertEquals(1, request.getMaxUpdates());

        locationManager.simulateLocation(fix(12.97, 77.59));
        idleMainLooper();
        observer.assertValueCount(1).assertComplete();
        assertAt(observer.values().get(0), 12.97, 77.59);
        // After the one fix has completed the Single, the manager must hold no listener left over
        // from the request.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void updatesCarryTheRequestAndEveryFixUntilDisposed() {
        TestObserver<Location> observer = LocationStreamer.getLocationUpdates(
                4000L, 2000L, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 10, 8000L).test();
        idleMainLooper();
        // Each argument lands in one platform field: 4000 ms interval, 2000 ms fastest interval,
        // balanced quality, 10 m displacement (a float here) and 8000 ms max delay.
        android.location.LocationRequest request =
                locationManager.getLocationRequests(LocationManager.FUSED_PROVIDER).get(0);
        assertEquals(4000L, request.getIntervalMillis());
        assertEquals(2000L, request.getMinUpdateIntervalMillis());
        assertEquals(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, request.getQuality());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0);
        assertEquals(8000L, request.getMaxUpdateDelayMillis());

        locationManager.simulateLocation(fix(1, 1));
        // This overload delivers two fixes as one batch, yet each must be emitted separately,
        // giving three values in order.
        locationManager.simulateLocation(LocationManager.FUSED_PROVIDER, fix(2, 2), fix(3, 3));
        idleMainLooper();
        observer.assertValueCount(3).assertNotComplete();
        for (int i = 0; i < 3; i++) {
            assertAt(observer.values().get(i), i + 1, i + 1);
        }

        // Disposing must unregister at once: the listener set is empty before the looper runs, and
        // a later fix adds no value.
        observer.dispose();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        locationManager.simulateLocation(fix(4, 4));
        idleMainLooper();
        observer.assertValueCount(3);

        // Subscribed after the settings check has finished.
        Observable<Location> late = LocationStreamer.getLocationUpdates(
                4000L, 2000L, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, 10, 8000L);
        // The looper runs before anyone subscribes. The stream must still start on the later
        // subscription and deliver fix 5 without error.
        idleMainLooper();
        TestObserver<Location> lateObserver = late.test();
        locationManager.simulateLocation(fix(5, 5));
        idleMainLooper();
        lateObserver.assertValueCount(1).assertNoErrors();
    }

    @Test
    public void settingsCheckEmitsTrueOrTheTaskException() {
        LocationGooglePlayServicesDataSource dataSource = new LocationGooglePlayServicesDataSource(application);
        TestObserver<Boolean> on = dataSource.isLocationSettingOn().test();
        idleMainLooper();
        on.assertResult(true);
        // The settings Single is created and the looper idled before subscription, and it must
        // still give true.
        Single<Boolean> late = dataSource.isLocationSettingOn();
        idleMainLooper();
        late.test().assertResult(true);

        locationManager.setLocationEnabled(false);
        // With location off, the check fails with an ApiException rather than emitting false.
        TestObserver<Boolean> off = dataSource.isLocationSettingOn().test();
        idleMainLooper();
        off.assertError(ApiException.class);
    }

    @Test
    public void locationOffFailsEveryStreamWithTheSettingsException() {
        locationManager.setLocationEnabled(false);
        // All three calls fail with the settings ApiException, even LAST_KNOWN, which would need
        // no new fix.
        TestObserver<Location> lastKnown = LocationStreamer.getOneTimeLocation(LocationType.LAST_KNOWN).test();
        TestObserver<Location> fresh = LocationStreamer.getOneTimeLocation(LocationType.FRESH).test();
        TestObserver<Location> updates = LocationStreamer.getLocationUpdates(1000L, 1000L,
                LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000L).test();
        idleMainLooper();
        lastKnown.assertError(ApiException.class);
        fresh.assertError(ApiException.class);
        updates.assertError(ApiException.class);
    }

    @Test
    public void eitherPermissionIsEnoughAndNeitherFailsTheStream() {
        // Fine is denied and coarse was never granted. Each call errors with SecurityException
        // without idling the looper, so the failure reaches the observer during subscription.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationStreamer.getOneTimeLocation(LocationType.LAST_KNOWN).test()
                .assertError(SecurityException.class);
        LocationStreamer.getOneTimeLocation(LocationType.FRESH).test()
                .assertError(SecurityException.class);
        LocationStreamer.getLocationUpdates(1000L, 1000L, LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000L)
                .test().assertError(SecurityException.class);

        // Coarse alone is enough for the cached fix to be delivered.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(12.97, 77.59));
        TestObserver<Location> coarse = LocationStreamer.getOneTimeLocation(LocationType.LAST_KNOWN).test();
        idleMainLooper();
        coarse.assertValueCount(1);
    }
}
