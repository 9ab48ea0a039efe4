// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps): a circle on the map,
// made by GoogleMap.addCircle, keeping its centre, radius and colours.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMapCircles;
    private final LatLng mCenter;
    private double mRadius;
    private final float mStrokeWidth;
    private int mStrokeColor;
    private int mFillColor;

    /** Called by GoogleMap.addCircle; mapCircles is the map's list, which remove() leaves. */
    public Circle(CircleOptions options, List<Circle> mapCircles) {
        if (options.mCenter == null) {
            throw new IllegalArgumentException("Center cannot be null");
        }
        mMapCircles = mapCircles;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeWidth = options.mStrokeWidth;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    /** Takes the circle off the map. Removing it twice does nothing. */
    public void remove() {
        mMapCircles.remove(this);
    }
}
