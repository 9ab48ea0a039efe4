package com.ixvidex.rider.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one location off the main thread and hands the address text to the listener on
 * the main thread. Each instance runs once: execute(location).
 */
public class FetchAddressTask extends AsyncTask<Location, Void, String> {

    private static final String TAG = FetchAddressTask.class.getSimpleName();

    public interface OnTaskCompleted {
        void onTaskCompleted(String address);
    }

    /**
     * The application context, so a running lookup does not hold on to an activity.
     */
    private Context mContext;
    private OnTaskCompleted mListener;

    public FetchAddressTask(Context context, OnTaskCompleted listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    /**
     * Street and number, as the other geocoding screens show them: "Mitre 1250", or the street once
     * when the number repeats it. Without a street it falls back to the first address line, and it
     * gives "" when no address is found or the lookup fails.
     */
    @Override
    protected String doInBackground(Location... locations) {
        Location location = locations[0];
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            // Network or service problems, or invalid latitude or longitude values.
            Log.d(TAG, "getFromLocation: " + e);
        }
        if (addresses == null || addresses.isEmpty()) {
            return "";
        }
        Address address = addresses.get(0);
        String street = address.getThoroughfare();
        String number = address.getFeatureName();
        if (street == null) {
            return address.getAddressLine(0) != null ? address.getAddressLine(0) : "";
        }
        if (number == null || street.equals(number)) {
            return street;
        }
        return String.format("%s %s", street, number);
    }

    @Override
    protected void onPostExecute(String address) {
        mListener.onTaskCompleted(address);
    }
}
