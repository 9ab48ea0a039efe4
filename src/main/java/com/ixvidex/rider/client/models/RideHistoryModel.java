/*
 * Pairs a long ride id and a long date with an address string, and carries no mapping annotation.
 */
package com.ixvidex.rider.client.models;

public class RideHistoryModel {
    private long rideId;
    private long date;
    private String address;

    public RideHistoryModel(long rideId, long date, String address)
    {
        this.rideId = rideId;
        this.date = date;
        this.address = address;
    }

    /**
     * The no-argument constructor leaves both longs at 0 and the address null until the setters
     * run.
     */
    public RideHistoryModel()
    {

    }

    public long getRideId() {
        return rideId;
    }

    public long getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public void setRideId(long rideId) {
        this.rideId = rideId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
