/*
 * Has twelve fields shaped like HistoryModel's, six strings, four time values and two coordinates,
 * but under English names. Here the four time values are long numbers rather than Date objects. It
 * is a plain bean with an implicit no-argument constructor, a getter and a setter per field, no
 * mapping annotation and no Serializable marker. Nothing in it converts between long and Date, so
 * whoever fills it supplies numbers directly.
 */
package com.ixvidex.rider.client.models;

public class TimeLineModel {
    private String address;
    private String routeOnWay;
    private String routeActive;
    private String driverName;
    private String carModel;
    private String carDomain;
    /**
     * Each timestamp is a primitive long, so an unset one reads 0 rather than null, and the field
     * alone cannot show whether it was never set.
     */
    private long timestampCreated;
    private long timestampOnWay;
    private long timestampActive;
    private long timestampFinished;
    /**
     * lat and lng are separate doubles with no range check, so any value is stored exactly as
     * given and both start at 0.0.
     */
    private double lat;
    private double lng;

    public String getAddress() {
        return address;
    }

    public String getRouteOnWay() {
        return routeOnWay;
    }

    public String getRouteActive() {
        return routeActive;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarDomain() {
        return carDomain;
    }

    public long getTimestampCreated() {
        return timestampCreated;
    }

    public long getTimestampOnWay() {
        return timestampOnWay;
    }

    public long getTimestampActive() {
        return timestampActive;
    }

    public long getTimestampFinished() {
        return timestampFinished;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRouteOnWay(String routeOnWay) {
        this.routeOnWay = routeOnWay;
    }

    public void setRouteActive(String routeActive) {
        this.routeActive = routeActive;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarDomain(String carDomain) {
        this.carDomain = carDomain;
    }

    public void setTimestampCreated(long timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public void setTimestampOnWay(long timestampOnWay) {
        this.timestampOnWay = timestampOnWay;
    }

    public void setTimestampActive(long timestampActive) {
        this.timestampActive = timestampActive;
    }

    public void setTimestampFinished(long timestampFinished) {
        this.timestampFinished = timestampFinished;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
