package com.ixvidex.rider.models;

import java.io.Serializable;

/**
 * A ride point (origin or destination) passed between MainActivity, RideActivity and
 * LocationActivity in Intent extras, so it is Serializable. The message is the comment for the
 * driver.
 */
public class RideModel implements Serializable {

    private String address;
    private String message;
    private double lat;
    private double lng;

    public RideModel(String address, String message, double lat, double lng) {
        this.address = address;
        this.message = message;
        this.lat = lat;
        this.lng = lng;
    }

    public String getAddress() {
        return address;
    }

    public String getMessage() {
        return message;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
