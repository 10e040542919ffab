/*
 * Forwards each call, arguments in the same order, to the single LocationDataSource given at
 * construction. It adds no caching, threading or error handling, so the returned Single or
 * Observable and its errors are the data source's own.
 */
package com.library.vyom.location.repository;

import com.library.vyom.location.datasource.LocationDataSource;
import com.library.vyom.location.models.Location;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;

/**
 * Hands every call on to its data source.
 */
public class LocationRepository {

    @NonNull
    private final LocationDataSource locationDataSource;

    public LocationRepository(@NonNull LocationDataSource locationDataSource) {
        this.locationDataSource = locationDataSource;
    }

    public Single<Location> getOneTimeLocation(LocationDataSource.LocationType locationType) {
        return locationDataSource.getOneTimeLocation(locationType);
    }

    public Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds,
                                                   long fastestUpdateIntervalInMilliSeconds,
                                                   int priority,
                                                   int smallestDisplacement,
                                                   long maxWaitTime) {
        return locationDataSource.getLocationUpdates(desiredUpdateIntervalInMilliSeconds,
                fastestUpdateIntervalInMilliSeconds, priority, smallestDisplacement, maxWaitTime);
    }
}
