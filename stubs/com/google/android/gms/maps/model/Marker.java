// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker on the map,
// made by GoogleMap.addMarker, keeping its position and rotation.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private float mRotation;

    /** Called by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("Position cannot be null");
        }
        mPosition = options.mPosition;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = latLng;
    }

    /** Degrees clockwise about the anchor point. */
    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setVisible(boolean visible) {
    }
}
