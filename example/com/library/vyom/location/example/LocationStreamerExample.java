/*
 * Runs the library end to end under Robolectric, as a host app would. It first grants fine
 * location, turns location on, builds platform fixes from the fixes property and caches the last
 * one on the fused provider. It then calls initialise, the settings check, a last-known fix, a
 * fresh one-time fix and a stream of updates, printing each result. Results arrive as posts to the
 * main looper, so every call is followed by idleMainLooper to run them before the next step.
 */
package com.library.vyom.location.example;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;
import com.library.vyom.location.datasource.LocationDataSource.LocationType;
import com.library.vyom.location.datasource.LocationGooglePlayServicesDataSource;
import com.library.vyom.location.entrypoint.LocationStreamer;
import com.library.vyom.location.models.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The library used as an app would, on Robolectric and the Play services stand-in in stubs/.
 * Plays the fixes of -Dfixes="lat,lon;lat,lon" through Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationStreamerExample {

    @Test
    public void run() {
        // The host's part: permission, location on, and the fixes, the last one also cached.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf(application.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        List<android.location.Location> fixes = new ArrayList<>();
        // Pairs are split on semicolons, then on the comma. A pair with no comma throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException, so the run
        // fails before the library is ever called.
        for (String pair : System.getProperty("fixes", "12.97,77.59;13.01,77.62").split(";")) {
            String[] latLon = pair.split(",");
            android.location.Location fix = new android.location.Location(LocationManager.FUSED_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLon[0].trim()));
            fix.setLongitude(Double.parseDouble(latLon[1].trim()));
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            // Fix n is stamped at n × 10 s of elapsed realtime (0 s, 10 s, 20 s, …). That is far
            // beyond the 1000 ms fastest interval of the updates request, so none is dropped.
            fix.setElapsedRealtimeNanos(fixes.size() * 10_000_000_000L);
            fixes.add(fix);
        }
        // With the default fixes, the last-known call below prints 13.01, 77.62.
        locationManager.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fixes.get(fixes.size() - 1));

        // The app's part.
        LocationStreamer.initialise(application);
        new LocationGooglePlayServicesDataSource(application).isLocationSettingOn()
                .subscribe(isOn -> System.out.println("location setting on: " + isOn), Throwable::printStackTrace);
        idleMainLooper();
        LocationStreamer.getOneTimeLocation(LocationType.LAST_KNOWN)
                .subscribe(location -> print("last known", location), Throwable::printStackTrace);
        idleMainLooper();
        LocationStreamer.getOneTimeLocation(LocationType.FRESH)
                .subscribe(location -> print("fresh", location), Throwable::printStackTrace);
        idleMainLooper();
        // The fresh request emits nothing until a fix arrives; this fix is what completes it.
        locationManager.simulateLocation(fixes.get(0));
        idleMainLooper();
        Disposable updates = LocationStreamer.getLocationUpdates(1000L, 1000L,
                LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000L)
                .subscribe(location -> print("update", location), Throwable::printStackTrace);
        idleMainLooper();
        for (android.location.Location fix : fixes) {
            locationManager.simulateLocation(fix);
            idleMainLooper();
        }
        // Disposing removes the platform listener, so any fix simulated after this prints nothing.
        updates.dispose();
        System.out.println("updates disposed");
    }

    private static void print(String what, Location location) {
        System.out.println(what + ": " + location.getLatitude() + ", " + location.getLongitude()
                + " (accuracy " + location.getAccuracy() + " m, time " + location.getTime() + ")");
    }
}
