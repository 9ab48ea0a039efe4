// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker on the map,
// made by GoogleMap.addMarker, keeping its position, rotation and visibility.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private float mRotation;
    private boolean mVisible = true;
    private final boolean mDraggable;
    private final float mAnchorU;
    private final float mAnchorV;
    private final BitmapDescriptor mIcon;
    private final String mTitle;

    /** Called by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("Position cannot be null");
        }
        mPosition = options.mPosition;
        mDraggable = options.mDraggable;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mIcon = options.mIcon;
        mTitle = options.mTitle;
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
        mVisible = visible;
    }
}
