/*
 * Provides the device's last known location to callers. It prefers a fused Play Services fix when
 * Play Services is available, otherwise the GPS and then the network LocationManager fix, and
 * falls back to the last location held in memory. Fixes older than two hours are discarded on both
 * paths before that fallback applies. The in-memory location is seeded from SharedPreferences at
 * construction and replaced by saveLocation, which also persists it, so the fallback survives
 * process restarts. isLocationValidFromNorleNorConditions compares a candidate against that same
 * location to filter out fixes that are both too close and too recent.
 */
package com.dorbevex.android.internal.location;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FaLocationManager {

    private static final Ln logger = new Ln(FaLocationManager.class);

    /**
     * Distance in metres below which a new fix counts as too close to the last one, unless
     * MINIMUM_TIME has also passed.
     */
    private static final float MINIMUM_DISTANCE = 100.f;
    /**
     * One hour in milliseconds, 3,600,000, compared against the gap between the timestamps of two
     * fixes.
     */
    static final long MINIMUM_TIME = TimeUnit.SECONDS.toMillis(3600);

    private final Preferences mPreferences;
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final boolean lastKnownLocationEnabled;
    /**
     * Fallback returned when no fresh fix is available; it starts as whatever Preferences last
     * persisted, or null if nothing was saved.
     */
    private Location mLastLocation;
    private final FusedLocationProviderClient mFusedLocationProviderClient;

    public FaLocationManager(Context context, boolean lastKnownLocationEnabled) {
        this(context, lastKnownLocationEnabled, new Preferences(context));
    }

    /**
     * Package-private overload taking the Preferences instance directly; the public constructor
     * builds one from the same context.
     */
    FaLocationManager(Context context, boolean lastKnownLocationEnabled, Preferences preferences) {
        this.mContext = context;
        this.lastKnownLocationEnabled = lastKnownLocationEnabled;
        this.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mPreferences = preferences;
        // Read once here; later changes come only through saveLocation or setLastLocation.
        this.mLastLocation = preferences.getLocation();
        this.mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /*
        Get last location known
     */
    public void getLastKnownLocationAsynchronously(final OnSuccessListener<Location> onClientSuccessListener) {
        // && binds tighter than ||, so the listener is never called when both permissions are
        // missing or when lastKnownLocationEnabled is false alone; callers must not wait on it in
        // those cases.
        if (!isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                !lastKnownLocationEnabled) {
            logger.d("Location permission is not granted");
        } else {
            if (ApiVersionChecker.checkPlayServices(mContext)) {
                retrieveLocationFromGooglePlayServices(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        // The Play Services result has already been nulled if stale, so a stale or
                        // missing fix falls back to mLastLocation, which may itself be null.
                        Location loc;
                        if (location == null) {
                            loc = mLastLocation;
                        } else {
                            loc = location;
                        }
                        onClientSuccessListener.onSuccess(loc);
                    }
                });
            } else {
                // Without Play Services the lookup runs on the calling thread, and the listener is
                // invoked before this method returns.
                Location location = getLocationFromAnyProvider();
                if (location == null) {
                    location = mLastLocation;
                }
                onClientSuccessListener.onSuccess(location);
            }
        }
    }

    /*
        Get last location synchronously (data from Google Play Services or LocationManager or latest in SharedPreferences)
     */
    public Location getLastKnownLocationSynchronously() {
        // Unlike the asynchronous variant, this path ignores lastKnownLocationEnabled and checks
        // only permissions; it returns null when both are denied.
        Location location = null;
        if (!isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            logger.d("Location permission is not granted");
        } else {
            if (ApiVersionChecker.checkPlayServices(mContext)) {
                // Blocks the calling thread until the Play Services task completes.
                location = retrieveLocationFromGooglePlayServicesSynchronously();
            } else {
                location = getLocationFromAnyProvider();
            }
            if (location == null) {
                location = mLastLocation;
            }
        }
        return location;
    }

    /*
        Retrieve last location known from LocationManager.
     */
    Location getLocationFromAnyProvider() {
        // GPS is tried first; network is used only when GPS has no fix or its fix is more than two
        // hours old. Callers have already checked location permission before reaching this method.
        Location locationGps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (locationGps != null && isTimeLocationValid(locationGps)) {
            return locationGps;
        }
        Location locationNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (locationNetwork != null && isTimeLocationValid(locationNetwork)) {
            return locationNetwork;
        }

        // Null tells callers to fall back to mLastLocation.
        return null;
    }

    /*
        Retrieve last location known from Google Play Services.
     */
    private Location retrieveLocationFromGooglePlayServicesSynchronously() {
        // A one-element array lets the anonymous listener write the result back to this frame, and
        // a latch with count 1 makes await return once the listener has run.
        final Location[] res = {null};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        retrieveLocationFromGooglePlayServices(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                res[0] = location;
                countDownLatch.countDown();
            }
        });
        try {
            // Waits without a timeout; the listener is called on both success and failure, so the
            // latch is counted down either way.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.e(e.toString());
            // An interrupted wait yields null, which the caller replaces with mLastLocation.
            res[0] = null;
        }
        return res[0];
    }

    /**
     * Turns both outcomes of the task into a single callback: a fresh fix is passed on, while a
     * null fix, a fix older than two hours, or a failure each pass null.
     */
    private void retrieveLocationFromGooglePlayServices(@NonNull final OnSuccessListener<Location> onSuccessListener) {
        mFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        logger.d("Location retrieved with Google Play Services. Result : " + (location != null ? location.toString() : null));
                        if (location == null || !isTimeLocationValid(location)) {
                            location = null;
                        }
                        onSuccessListener.onSuccess(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        logger.e("Location could not retrieved with Google Play Services. Result : " + e.toString());
                        onSuccessListener.onSuccess(null);
                    }
                });
    }

    /*
        Set the last location computed
     */
    void setLastLocation(Location location) {
        mLastLocation = location;
    }

    /*
        Last location computed
     */
    Location getLastLocation() {
        return mLastLocation;
    }

    public boolean isLocationValidFromNorleNorConditions(Location location) {
        // A candidate is accepted when there is no previous location, or it is at least 100 m
        // away, or it is at least one hour newer. Example: a fix 40 m away taken 30 minutes
        // (1,800,000 ms) after the previous one fails both tests and is rejected; the same fix 61
        // minutes later passes on time.
        boolean isValid = mLastLocation == null || mLastLocation.distanceTo(location) >= MINIMUM_DISTANCE || location.getTime() - mLastLocation.getTime() >= MINIMUM_TIME;
        if (!isValid) {
            logger.d("The following location (" + location.getLatitude() + "," + location.getLongitude() + ") is not valid - Too close from last location (" +
                    "Time interval: " + TimeUnit.MILLISECONDS.toSeconds(location.getTime() - mLastLocation.getTime()) + " s / " +
                    "Distance interval: " + mLastLocation.distanceTo(location) + " m)");
        }
        return isValid;
    }

    boolean isTimeLocationValid(Location location) {
        long minimumTime = TimeUnit.HOURS.toMillis(2);
        // Example: a fix taken 3 hours ago is 10,800,000 ms old, not below 7,200,000, so it is
        // rejected; a timestamp in the future gives a negative age and is accepted.
        boolean isValid = TimeUtils.getCurrentTimeMillis() - location.getTime() < minimumTime;
        if (!isValid) {
            logger.d("Location is not recent, NorleNor SDK won't process it.");
        }
        return isValid;
    }

    /*
        Checks if the given permission has been granted
     */
    static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Preferences getPreferences() {
        return mPreferences;
    }

    /**
     * Stamped with the current time, so the result passes isTimeLocationValid.
     */
    public Location createLocation(double lat, double lng) {
        Location result = new Location("NorleNor");
        result.setLatitude(lat);
        result.setLongitude(lng);
        result.setTime(TimeUtils.getCurrentTimeMillis());
        return result;
    }

    /**
     * Persists a single location as four entries in a private SharedPreferences file; the provider
     * entry also marks whether anything has been saved.
     */
    static final class Preferences {

        private static final String PREFS_NAME = "norlenor.preferences.falocationmanager";

        private final SharedPreferences preferences;

        Preferences(Context context) {
            preferences = getPreferences(context);
        }

        SharedPreferences getPreferences(Context context) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        boolean saveLocation(Location location) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("provider", location.getProvider());
            // SharedPreferences has no double type, so coordinates are stored as the raw bit
            // pattern of the double in a long and round-trip exactly.
            editor.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));
            editor.putLong("time", location.getTime());
            // commit writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }

        Location getLocation() {
            String provider = preferences.getString("provider", null);
            double latitude = Double.longBitsToDouble(preferences.getLong("latitude", Double.doubleToLongBits(0)));
            double longitude = Double.longBitsToDouble(preferences.getLong("longitude", Double.doubleToLongBits(0)));
            long time = preferences.getLong("time", 0);
            Location res = null;
            // A missing provider means no location was ever saved, so null is returned whatever
            // the other keys hold.
            if (provider != null) {
                res = new Location(provider);
                res.setLatitude(latitude);
                res.setLongitude(longitude);
                res.setTime(time);
            }
            return res;
        }
    }

    public boolean saveLocation(Location location) {
        // The in-memory fallback is updated before the write, so it changes even when the commit
        // fails and false is returned.
        mLastLocation = location;
        boolean result = mPreferences.saveLocation(location);
        if (result) {
            logger.d("Location saved in SharedPreferences.");
        } else {
            logger.d("Location could not be saved in SharedPreferences.");
        }
        return result;
    }
}
