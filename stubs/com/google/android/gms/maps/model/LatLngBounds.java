// Stand-in for com.google.android.gms.maps.model.LatLngBounds (play-services-maps): the smallest
// latitude/longitude rectangle around the points given to its Builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Middle latitude, and the middle of the longitude span going east from the west edge, so
     * bounds crossing the 180th meridian have their centre on the short side.
     */
    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0d;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (east < west) {
            east += 360.0d;
        }
        return new LatLng(lat, (west + east) / 2.0d);
    }

    public static final class Builder {

        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.NaN;
        private double mEast = Double.NaN;

        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = lng;
                mEast = lng;
            } else if (!containsLongitude(lng)) {
                // Widen on whichever side keeps the span shorter.
                if (eastwardDistance(lng, mWest) < eastwardDistance(mEast, lng)) {
                    mWest = lng;
                } else {
                    mEast = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(mWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }

        private boolean containsLongitude(double lng) {
            if (mWest <= mEast) {
                return mWest <= lng && lng <= mEast;
            }
            return mWest <= lng || lng <= mEast;
        }

        /** Degrees travelled going east from {@code from} to {@code to}, in [0, 360). */
        private static double eastwardDistance(double from, double to) {
            return ((to - from) % 360.0d + 360.0d) % 360.0d;
        }
    }
}
