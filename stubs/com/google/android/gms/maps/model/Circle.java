// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps): a circle on the map,
// made by GoogleMap.addCircle. The stand-in map draws none, so it holds nothing.
package com.google.android.gms.maps.model;

public final class Circle {

    /** Called by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        if (options.mCenter == null) {
            throw new IllegalArgumentException("Center cannot be null");
        }
    }

    public void setRadius(double radius) {
    }

    public void setStrokeColor(int color) {
    }

    public void setFillColor(int color) {
    }

    public void remove() {
    }
}
