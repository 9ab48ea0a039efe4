/*
 * Realtime Database model of the driver given to a ride, holding car and driver text fields, a
 * numeric unit id and a nested geolocation object. Unknown keys are ignored when it is read, and a
 * missing numeric key leaves the id at 0.
 */
package com.ixvidex.rider.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class AssignedDriverModel {

    private String car_model;
    private String car_patent;
    private String driver_name;
    private long internal_unit_id;
    private String license_id;
    /**
     * Read as a nested child object, which stays null when the key is missing.
     */
    private GeoDriverModel geolocation;


    public String getCar_model() {
        return car_model;
    }

    public void setCar_model(String car_model) {
        this.car_model = car_model;
    }

    public String getCar_patent() {
        return car_patent;
    }

    public void setCar_patent(String car_patent) {
        this.car_patent = car_patent;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public long getInternal_unit_id() {
        return internal_unit_id;
    }

    public void setInternal_unit_id(long internal_unit_id) {
        this.internal_unit_id = internal_unit_id;
    }

    public String getLicense_id() {
        return license_id;
    }

    public void setLicense_id(String license_id) {
        this.license_id = license_id;
    }

    public GeoDriverModel getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(GeoDriverModel geolocation) {
        this.geolocation = geolocation;
    }

}
