// Stand-in for com.google.android.gms.maps.model.CircleOptions (play-services-maps): the settings
// of a circle for GoogleMap.addCircle.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng mCenter;
    double mRadius;
    float mStrokeWidth = 10.0f;
    int mStrokeColor = 0xff000000;
    int mFillColor = 0x00000000;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** Radius in metres on the Earth's surface. */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    /** Outline width in screen pixels. */
    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}
