// Stand-in for com.google.android.gms.maps.model.CircleOptions (play-services-maps): the settings
// of a circle for GoogleMap.addCircle.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng mCenter;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** Radius in metres on the Earth's surface. */
    public CircleOptions radius(double radius) {
        return this;
    }

    /** Outline width in screen pixels. */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
