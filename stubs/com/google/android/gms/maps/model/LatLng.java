// Stand-in for com.google.android.gms.maps.model.LatLng (play-services-maps): an immutable
// latitude/longitude pair in degrees. android-maps-utils reads its public fields directly.
package com.google.android.gms.maps.model;

/**
 * Not Parcelable here, unlike the library's LatLng, which can be put into a Parcel or Bundle.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180), so 180 becomes -180
     * and 190 becomes -170.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0d, Math.min(90.0d, latitude));
        if (longitude >= -180.0d && longitude < 180.0d) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude + 180.0d) % 360.0d + 360.0d) % 360.0d - 180.0d;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public int hashCode() {
        long lat = Double.doubleToLongBits(latitude);
        long lng = Double.doubleToLongBits(longitude);
        return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
