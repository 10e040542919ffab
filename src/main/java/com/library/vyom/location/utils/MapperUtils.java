/*
 * Static helper that cannot be instantiated. It copies latitude, longitude, accuracy and time from
 * an Android fix into a new library Location, dropping every other field such as altitude, speed
 * or provider.
 */
package com.library.vyom.location.utils;

import android.content.Context;

import com.library.vyom.location.models.Location;

import io.reactivex.annotations.NonNull;

public class MapperUtils {

    private MapperUtils() {
    }

    /**
     * Copies a platform fix into a new library Location.
     */
    public static Location convertGoogleLocationObjectToAppLocationObject(@NonNull Context context,
                                                                          @NonNull android.location.Location location) {
        return new Location(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime());
    }
}
