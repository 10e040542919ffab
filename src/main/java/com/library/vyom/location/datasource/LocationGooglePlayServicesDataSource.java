/*
 * Supplies device locations as RxJava streams backed by the fused location provider of Google Play
 * services. Each public request first checks that fine or coarse location permission is granted.
 * It then asks the settings client whether the device location settings satisfy a request. Only
 * after that check succeeds does it read the last known fix or register a callback for updates.
 * Task listeners are bridged into subjects, each platform location is mapped into the library's
 * own Location type before emission, and registered callbacks are removed when the subscriber
 * disposes the stream.
 */
package com.library.vyom.location.datasource;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.RequiresPermission;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.library.vyom.location.models.Location;
import com.library.vyom.location.utils.MapperUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.PublishSubject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Holds only the application context and the provider client, so each call builds its own request,
 * subjects and callback.
 */
public class LocationGooglePlayServicesDataSource implements LocationDataSource {

    /**
     * Created once in the constructor and used both to read the last fix and to register and
     * remove update callbacks.
     */
    @NonNull
    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Kept as the application context, not the caller's, and used for permission checks, the
     * settings client and location mapping.
     */
    @NonNull
    private Context context;

    public LocationGooglePlayServicesDataSource(@NonNull Context context) {
        this.context = context.getApplicationContext();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @RequiresPermission(anyOf = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})
    @Override
    public Single<Location> getOneTimeLocation(LocationType locationType) {
        // Fails only when both permissions are denied; either fine or coarse alone is enough to
        // continue. The error is returned inside the Single rather than thrown, so it reaches the
        // subscriber.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Single.error(new SecurityException("Location permission not granted. Please make sure app has access to either coarse or fine location."));
        }
        // LAST_KNOWN reads the cached fix without starting updates; any other value requests a
        // fresh one.
        if (locationType.equals(LocationType.LAST_KNOWN)) {
            return getLastKnownLocationSingle();
        } else {
            // A fresh fix uses a 1000 ms interval and fastest interval, high accuracy, no minimum
            // displacement, a 1000 ms max wait and one update only. take(1) disposes the upstream
            // after the first fix, which unregisters the callback, and singleOrError turns a
            // stream that ends with no fix into an error.
            return getLocationUpdatesOnce(1000L, 1000L, LocationRequest.PRIORITY_HIGH_ACCURACY, 0, 1000L)
                    .take(1L)
                    .singleOrError();
        }
    }

    @RequiresPermission(anyOf = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})
    @Override
    public Observable<Location> getLocationUpdates(long desiredUpdateIntervalInMilliSeconds,
                                                   long fastestUpdateIntervalInMilliSeconds,
                                                   int priority,
                                                   int smallestDisplacement,
                                                   long maxWaitTime) {
        // This is the same permission gate as the one-shot path, surfaced as an Observable error.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Observable.error(new SecurityException("Location permission not granted. Please make sure app has access to either coarse or fine location."));
        }

        // No update limit is set here, so the stream keeps running until the subscriber disposes
        // it.
        return getLocationUpdatesObservable
                (desiredUpdateIntervalInMilliSeconds,
                        fastestUpdateIntervalInMilliSeconds,
                        priority, smallestDisplacement, maxWaitTime, false);
    }

    /**
     * Used only by the fresh one-shot path, and differs from getLocationUpdates only in asking the
     * provider for a single update.
     */
    @RequiresPermission(anyOf = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})
    private Observable<Location> getLocationUpdatesOnce(long desiredUpdateIntervalInMilliSeconds,
                                                        long fastestUpdateIntervalInMilliSeconds,
                                                        int priority,
                                                        int smallestDisplacement,
                                                        long maxWaitTime) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Observable.error(new SecurityException("Location permission not granted. Please make sure app has access to either coarse or fine location."));
        }

        return getLocationUpdatesObservable
                (desiredUpdateIntervalInMilliSeconds,
                        fastestUpdateIntervalInMilliSeconds,
                        priority, smallestDisplacement, maxWaitTime, true);
    }

    /**
     * Both callers check permission before reaching this method, which is why the lint warning is
     * suppressed here.
     */
    @SuppressLint("MissingPermission")
    private Observable<Location> getLocationUpdatesObservable(long desiredUpdateIntervalInMilliSeconds,
                                                              long fastestUpdateIntervalInMilliSeconds,
                                                              int priority,
                                                              int smallestDisplacement,
                                                              long maxWaitTime,
                                                              boolean onlyOnce) {
        // The settings check below is built from this same request, so it validates these exact
        // interval and priority values.
        LocationRequest locationRequest = createLocationRequest
                (desiredUpdateIntervalInMilliSeconds, fastestUpdateIntervalInMilliSeconds,
                        priority, smallestDisplacement, maxWaitTime, onlyOnce);

        LocationSettingsRequest locationSettingsRequest = createLocationSettingsRequest(locationRequest);

        // A failed settings check arrives as an error from isLocationSettingOn and ends the stream
        // before any callback is registered.
        return isLocationSettingOn(locationSettingsRequest)
                .flatMapObservable(isOn -> {
                    if (isOn) {
                        // Each subscription gets a new subject and callback, so separate
                        // subscribers hold separate registrations.
                        PublishSubject<Location> locationUpdatesPublishSubject = PublishSubject.create();
                        LocationCallback locationCallback = getLocationCallback(locationUpdatesPublishSubject);

                        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);

                        // The subject is never completed here, so disposal, including the dispose
                        // sent by take(1) on the fresh path, is the only thing that unregisters
                        // this callback instance.
                        return locationUpdatesPublishSubject.doOnDispose(() -> fusedLocationProviderClient.removeLocationUpdates(locationCallback));
                    } else {
                        return Observable.error(new SecurityException("Location services seem to be turned off"));
                    }
                });
    }

    /**
     * Wraps one location request for the settings client.
     */
    private LocationSettingsRequest createLocationSettingsRequest(LocationRequest locationRequest) {
        return new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
    }

    /**
     * Built from a default LocationRequest for the public settings check, which takes no
     * caller-supplied parameters.
     */
    private LocationSettingsRequest createSimpleLocationSettingsRequest() {
        return new LocationSettingsRequest.Builder().addLocationRequest(new LocationRequest()).build();
    }

    /**
     * Copies the caller's values onto a new request as given; no range checks are done here.
     */
    private LocationRequest createLocationRequest(long desiredUpdateIntervalInMilliSeconds,
                                                  long fastestUpdateIntervalInMilliSeconds,
                                                  int priority,
                                                  int smallestDisplacement,
                                                  long maxWaitTime,
                                                  boolean onlyOnce) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(desiredUpdateIntervalInMilliSeconds);
        locationRequest.setFastestInterval(fastestUpdateIntervalInMilliSeconds);
        locationRequest.setPriority(priority);
        locationRequest.setSmallestDisplacement(smallestDisplacement);
        locationRequest.setMaxWaitTime(maxWaitTime);
        // A limit of one update lets the provider stop on its own after the first fix.
        if (onlyOnce) {
            locationRequest.setNumUpdates(1);
        }
        return locationRequest;
    }

    /**
     * Reads the provider's cached fix after the default settings check passes, so the Single
     * either succeeds with one mapped location or fails.
     */
    @RequiresPermission(anyOf = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION})
    @SuppressLint("MissingPermission")
    private Single<Location> getLastKnownLocationSingle() {
        return isLocationSettingOn()
                .flatMap(isOn -> {
                    if (isOn) {
                        PublishSubject<Location> singleLocationPublishSubject = PublishSubject.create();
                        // getLastLocation does not request a new fix; it returns whatever the
                        // provider already holds, which may be null.
                        Task<android.location.Location> task = fusedLocationProviderClient.getLastLocation();
                        task.addOnSuccessListener(new OnSuccessListener<android.location.Location>() {
                            @Override
                            public void onSuccess(android.location.Location location) {
                                // A null cached fix becomes an error, so subscribers never receive
                                // a missing value.
                                if (location != null) {
                                    singleLocationPublishSubject.onNext(
                                            MapperUtils.convertGoogleLocationObjectToAppLocationObject(context, location));
                                    // Completing right after the single onNext lets singleOrError
                                    // emit that value as a success.
                                    singleLocationPublishSubject.onComplete();
                                } else {
                                    singleLocationPublishSubject.onError(new RuntimeException("location returned was null"));
                                }
                            }
                        });
                        task.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                singleLocationPublishSubject.onError(e);
                            }
                        });
                        // singleOrError succeeds only when exactly one value precedes completion.
                        // Completion with no value, or more than one value, becomes an error.
                        return singleLocationPublishSubject.singleOrError();
                    } else {
                        return Single.error(new SecurityException("Location services seem to be turned off"));
                    }
                });
    }

    /**
     * Turns the settings client's Task into a Single: success maps to true, and any failure of the
     * check is passed on as the error.
     */
    private Single<Boolean> isLocationSettingOn(LocationSettingsRequest locationSettingsRequest) {
        // An AsyncSubject keeps its final value and replays it to subscribers that arrive after
        // completion. Because of that, the result is not lost if the task finishes before anyone
        // subscribes.
        AsyncSubject<Boolean> locationSettingAsyncSubject = AsyncSubject.create();
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsRequest);

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationSettingAsyncSubject.onNext(true);
                locationSettingAsyncSubject.onComplete();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                locationSettingAsyncSubject.onError(e);
            }
        });
        return locationSettingAsyncSubject.singleOrError();
    }

    /**
     * Works like the private overload but sends the default request, so callers can test settings
     * without choosing parameters.
     */
    public Single<Boolean> isLocationSettingOn() {
        AsyncSubject<Boolean> locationSettingAsyncSubject = AsyncSubject.create();
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(createSimpleLocationSettingsRequest());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationSettingAsyncSubject.onNext(true);
                locationSettingAsyncSubject.onComplete();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                locationSettingAsyncSubject.onError(e);
            }
        });
        return locationSettingAsyncSubject.singleOrError();
    }

    /**
     * Bridges fused provider callbacks into the given subject; nothing here completes or errors
     * the subject.
     */
    private LocationCallback getLocationCallback(PublishSubject<Location> locationUpdatesPublishSubject) {

        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // One result can carry several fixes, for example when maxWaitTime lets the
                // provider batch them; each is mapped and emitted separately.
                for (android.location.Location location : locationResult.getLocations()) {
                    locationUpdatesPublishSubject.onNext(MapperUtils.convertGoogleLocationObjectToAppLocationObject(context, location));
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Availability changes are only logged and have no effect on the stream.
                Log.d("googleplay", "" + locationAvailability.isLocationAvailable());
            }
        };
    }

}
