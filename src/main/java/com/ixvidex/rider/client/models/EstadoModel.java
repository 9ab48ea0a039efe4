package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * A car's live state under moviles/<id>/estado. The getter names fix the keys lat, lng and b (the
 * bearing in degrees). Missing keys read as 0 and other keys are skipped.
 */
@IgnoreExtraProperties
public class EstadoModel {

    private double lat;
    private double lng;
    private float b;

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

    public float getB() {
        return b;
    }

    public void setB(float b) {
        this.b = b;
    }
}
