// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location): how often
// and how precisely FusedLocationProviderClient.requestLocationUpdates should report.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** A sixth of the one-hour default interval, until set. */
    private long mFastestInterval = 60L * 60L * 1000L / 6L;
    private boolean mFastestIntervalSet;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Wished-for time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        // Until set, the fastest interval follows the interval at a sixth of it.
        if (!mFastestIntervalSet) {
            mFastestInterval = millis / 6L;
        }
        return this;
    }

    /** Updates never come closer together than this many milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        mFastestInterval = millis;
        mFastestIntervalSet = true;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }
}
