/*
 * Stand-in for Google Play services' fused location provider, which no machine here has. A
 * Robolectric shadow of FusedLocationProviderClient that hands the calls the library makes on to
 * Android's own LocationManager and its fused provider.
 */
package com.library.vyom.location.stubs;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient extends ShadowGoogleApi {

    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    @Implementation
    public Task<Location> getLastLocation() {
        // Returns an already completed task holding the platform's cached fused fix, or null when
        // none is cached. Play services' own task completes later, once the Play services call
        // returns.
        return Tasks.forResult(locationManager().getLastKnownLocation(LocationManager.FUSED_PROVIDER));
    }

    /**
     * Every fix, or batch of fixes, reaches the callback as one LocationResult on the looper,
     * or on the calling thread's looper when it is null.
     */
    @Implementation
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        android.location.LocationRequest platformRequest =
                new android.location.LocationRequest.Builder(request.getInterval())
                        .setMinUpdateIntervalMillis(request.getFastestInterval())
                        .setQuality(request.getPriority())
                        .setMinUpdateDistanceMeters(request.getSmallestDisplacement())
                        .setMaxUpdateDelayMillis(request.getMaxWaitTime())
                        .setMaxUpdates(request.getNumUpdates())
                        .build();
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationChanged(Collections.singletonList(location));
            }

            @Override
            public void onLocationChanged(List<Location> locations) {
                callback.onLocationResult(LocationResult.create(locations));
            }
        };
        listeners.put(callback, listener);
        Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        locationManager().requestLocationUpdates(LocationManager.FUSED_PROVIDER, platformRequest,
                handler::post, listener);
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private LocationManager locationManager() {
        return context.getSystemService(LocationManager.class);
    }
}
