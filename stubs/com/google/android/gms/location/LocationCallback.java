// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location): receives
// the fixes asked for with FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
