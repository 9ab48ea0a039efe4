package com.ixvidex.rider;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Plays the geocoding service for every Geocoder the app makes (Robolectric's own shadow keeps its
 * answers per instance): each point is at the street and number set by answer(), or has no address
 * while the street is null; the last point asked is kept.
 */
@Implements(Geocoder.class)
public class GeocodingServer {
    private static String sStreet;
    private static String sNumber;
    public static LatLng sAsked;

    public static void answer(String street, String number) {
        sStreet = street;
        sNumber = number;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        sAsked = new LatLng(latitude, longitude);
        if (sStreet == null) return Collections.emptyList();
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(sStreet);
        address.setFeatureName(sNumber);
        return Collections.singletonList(address);
    }
}
