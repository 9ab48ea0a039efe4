// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps): the settings
// of a marker for GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = latLng;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    /** The point of the image, in fractions of its width and height, that sits on the position. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        return this;
    }

    /** Text of the marker's info window. */
    public MarkerOptions title(String title) {
        return this;
    }
}
