package com.ixvidex.rider.client.models;

import java.io.Serializable;

/**
 * A place: street, number and details for the driver, with its coordinates. Saved places live under
 * clientes_lugares/<uid> and are ordered by count, which goes down by one on every use, so the most
 * used place sorts first. Passed between screens in Intent extras; every field is a String or a
 * primitive, so Java serialization covers the whole object.
 */
public class PlaceModel implements Serializable {

    private String address;
    private String numeration;
    private String details;
    private double lat;
    private double lng;
    private long count;

    /**
     * Needed for mapping alongside the six-argument constructor.
     */
    public PlaceModel()
    {

    }

    public PlaceModel(String address, String numeration, String details, double lat, double lng, long count)
    {
        this.address = address;
        this.numeration = numeration;
        this.details = details;
        this.lat = lat;
        this.lng = lng;
        this.count = count;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNumeration() {
        return numeration;
    }

    public void setNumeration(String numeration) {
        this.numeration = numeration;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
