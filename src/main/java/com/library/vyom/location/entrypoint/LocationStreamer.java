/*
 * Provides the static facade applications call. initialise must run first with any context, after
 * which the one-time and continuous location calls forward to the entry point it created. Calls
 * made before initialise throw at once instead of returning an error stream.
 */
package com.library.vyom.location.entrypoint;

import android.annotation.SuppressLint;
import android.content.Context;

import com.library.vyom.location.datasource.LocationDataSource;
import com.library.vyom.location.models.Location;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;

public class LocationStreamer {

    /**
     * The entry point is given only an application context by initialise, which is why the static
     * field warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    private static LocationStreamerEntryPoint locationStreamerEntryPoint;

    public static void initialise(@NonNull Context context) {
        // Each call builds a new entry point and replaces the previous one in this field.
        locationStreamerEntryPoint = LocationStreamerEntryPoint.getInstance();
        locationStreamerEntryPoint.setContext(context.getApplicationContext());
    }

    public static Single<Location> getOneTimeLocation(LocationDataSource.LocationType locationType) {
        checkInitialisationOrThrow();
        return locationStreamerEntryPoint.getOneTimeLocation(locationType);
    }

    public static Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds,
                                                          long fastestUpdateIntervalInMilliSeconds,
                                                          int priority,
                                                          int smallestDisplacement,
                                                          long maxWaitTime) {
        checkInitialisationOrThrow();
        return locationStreamerEntryPoint.getLocationUpdates(desiredUpdateIntervalInMilliSeconds,
                fastestUpdateIntervalInMilliSeconds, priority, smallestDisplacement, maxWaitTime);
    }

    /**
     * Thrown synchronously to the caller, unlike permission and settings failures, which arrive
     * inside the returned stream.
     */
    private static void checkInitialisationOrThrow() {
        if (locationStreamerEntryPoint == null) {
            throw new RuntimeException("You must initialize LocationStreamer before using it ! " +
                    "Please call LocationStreamer.initialise( Context context) to initialise.");
        }
    }
}
