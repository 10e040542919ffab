/*
 * Wires the Google Play services data source into a repository and forwards location requests to
 * it. setContext must be called before either request method, since it builds the data source and
 * repository from the given context. The request methods are package-private, so outside code
 * reaches them through the static facade in this package.
 */
package com.library.vyom.location.entrypoint;

import android.content.Context;

import com.library.vyom.location.datasource.LocationDataSource;
import com.library.vyom.location.datasource.LocationGooglePlayServicesDataSource;
import com.library.vyom.location.models.Location;
import com.library.vyom.location.repository.LocationRepository;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;

public class LocationStreamerEntryPoint {

    @NonNull
    private Context mContext;
    /**
     * This field is static, so every instance shares it, and a setContext on any instance replaces
     * the repository all instances use.
     */
    @NonNull
    private static LocationRepository locationRepository;

    private LocationStreamerEntryPoint() {
    }

    /**
     * Stores the context unchanged; the facade passes an application context.
     */
    public void setContext(@NonNull Context context) {
        mContext = context;
        LocationDataSource locationDataSource = new LocationGooglePlayServicesDataSource(context);
        locationRepository = new LocationRepository(locationDataSource);
    }

    /**
     * Returns a new, uninitialised instance on each call rather than a shared one.
     */
    public static LocationStreamerEntryPoint getInstance() {
        return new LocationStreamerEntryPoint();
    }

    Single<Location> getOneTimeLocation(LocationDataSource.LocationType locationType) {
        checkInitialisationOrThrow();
        return locationRepository.getOneTimeLocation(locationType);
    }

    Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds,
                                            long fastestUpdateIntervalInMilliSeconds,
                                            int priority,
                                            int smallestDisplacement,
                                            long maxWaitTime) {
        checkInitialisationOrThrow();
        return locationRepository.getLocationUpdates(desiredUpdateIntervalInMilliSeconds,
                fastestUpdateIntervalInMilliSeconds, priority, smallestDisplacement, maxWaitTime);
    }

    private void checkInitialisationOrThrow() {
        // Checks this instance's context rather than the shared repository. An instance without
        // setContext therefore throws even if another instance has already created the repository.
        if (mContext == null) {
            throw new RuntimeException("You must initialize LocationStreamer before using it ! " +
                    "Please call LocationStreamer.initialise( Context context) to initialise.");
        }
    }

}
