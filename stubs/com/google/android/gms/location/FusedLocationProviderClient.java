// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location).
// The real fused provider lives in Google Play services; this one hands on to Android's
// LocationManager GPS provider (which Robolectric's ShadowLocationManager lets tests drive).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last GPS fix LocationManager knows, or null when it has none. Without a location
     * permission the task fails with a SecurityException.
     */
    public Task<Location> getLastLocation() {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        Location last = null;
        Exception failure = null;
        try {
            checkPermission();
            last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            failure = e;
        }
        final Location result = last;
        final Exception error = failure;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(error);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }

    /**
     * Each new GPS fix, no sooner than the request's fastest interval after the last one, reaches
     * callback.onLocationResult on the looper given (the calling thread's when null). Asking again
     * with the same callback replaces the earlier request.
     *
     * @throws SecurityException without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
     */
    public Task<Void> requestLocationUpdates(LocationRequest request,
                                             final LocationCallback callback, Looper looper) {
        checkPermission();
        LocationListener old = mListeners.remove(callback);
        if (old != null) {
            mLocationManager.removeUpdates(old);
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        mListeners.put(callback, listener);
        Looper target = looper != null ? looper : Looper.myLooper();
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getFastestInterval(), 0.0f, listener,
                target != null ? target : Looper.getMainLooper());
        return completedTask();
    }

    /** Stops the updates requested with this callback; an unknown callback is ignored. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return completedTask();
    }

    private void checkPermission() {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or"
                    + " ACCESS_COARSE_LOCATION permission to request location updates");
        }
    }

    private Task<Void> completedTask() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
