/*
 * Declares the contract for location sources: a single fix of a chosen kind, or a stream of
 * updates tuned by interval, priority, displacement and batching.
 */
package com.library.vyom.location.datasource;

import com.library.vyom.location.models.Location;

import io.reactivex.Observable;
import io.reactivex.Single;

public interface LocationDataSource {

    /**
     * Selects the one-shot mode: a cached fix, or a newly requested one.
     */
    enum LocationType {
        LAST_KNOWN,
        FRESH
    }

    Single<Location> getOneTimeLocation(LocationType locationType);

    Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds,
                                            long fastestUpdateIntervalInMilliSeconds, int priority,
                                            int smallestDisplacement, long maxWaitTime);

}
