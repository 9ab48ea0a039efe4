/*
 * Carries three numeric scores, chofer, tiempo and vehiculo, as a bean that the Firebase mapper
 * can read and write.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Clasificacion {
    private double chofer;
    private double tiempo;
    private double vehiculo;

    public Clasificacion(double chofer, double tiempo, double vehiculo)
    {
        this.chofer = chofer;
        this.tiempo = tiempo;
        this.vehiculo = vehiculo;
    }

    /**
     * The mapper calls this empty constructor before applying the setters, and all three scores
     * stay 0.0 until they are set.
     */
    public Clasificacion()
    {

    }

    public double getChofer() {
        return chofer;
    }

    public void setChofer(double chofer)
    {
        this.chofer = chofer;
    }

    public double getTiempo() {
        return tiempo;
    }

    public void setTiempo(double tiempo)
    {
        this.tiempo = tiempo;
    }

    public double getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(double vehiculo)
    {
        this.vehiculo = vehiculo;
    }
}
