/*
 * Realtime Database model of a rider's current ride. It holds the ride number, a state number, an
 * arrival flag and a nested assigned-driver record. Keys in the data that have no matching
 * property are ignored when it is read.
 */
package com.ixvidex.rider.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ActiveRideModel {

    private boolean arrival;
    /**
     * Getter and setter names keep the underscore, so this property maps to the key "ride_id".
     */
    private long ride_id;
    private AssignedDriverModel assigned_driver;
    private int state_id;

    public boolean isArrival() {
        return arrival;
    }

    public void setArrival(boolean arrival) {
        this.arrival = arrival;
    }

    public long getRide_id() {
        return ride_id;
    }

    public void setRide_id(long ride_id) {
        this.ride_id = ride_id;
    }

    public int getState_id() {
        return state_id;
    }

    public void setState_id(int state_id) {
        this.state_id = state_id;
    }

    public AssignedDriverModel getAssigned_driver() {
        return assigned_driver;
    }

    public void setAssigned_driver(AssignedDriverModel assigned_driver) {
        this.assigned_driver = assigned_driver;
    }

}
