/*
 * Records one past ride as a bean: four Date moments, six strings for the address, routes, driver
 * and vehicle, and a latitude and longitude. It has a no-argument constructor plus a getter and a
 * setter per field. Nothing derives or checks one value from another. Because it is Serializable,
 * every field, the Dates included, is written when an instance is serialized, so any new field
 * type must be serializable too.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.Date;

/**
 * Stored keys with no matching property are skipped rather than reported when the mapper builds
 * this object.
 */
@IgnoreExtraProperties
public class HistoryModel implements Serializable
{

    /**
     * The four Date fields start null and are set independently. Nothing here enforces an order
     * between them, such as created before accepted, so a reader must handle any of them being
     * missing.
     */
    private Date fechaHoraAceptado;
    private Date fechaHoraCreado;
    private Date fechaHoraOcupado;
    private Date fechaHoraFinalizado;
    private String domicilioCalleNombre;
    private String rutaEnCamino;
    private String rutaOcupado;
    private String choferNombre;
    private String movilModelo;
    private String movilPatente;
    /**
     * Both coordinates are primitives that default to 0.0, so a position that was never set reads
     * as the point 0,0.
     */
    private double domicilioLng;
    private double domicilioLat;

    /**
     * This explicit empty constructor keeps a no-argument constructor available for bean-style
     * mapping, which creates the object first and then calls the setters.
     */
    public HistoryModel()
    {

    }

    public Date getFechaHoraAceptado() {
        return fechaHoraAceptado;
    }

    public Date getFechaHoraCreado() {
        return fechaHoraCreado;
    }

    public Date getFechaHoraOcupado() {
        return fechaHoraOcupado;
    }

    public Date getFechaHoraFinalizado() {
        return fechaHoraFinalizado;
    }

    public String getDomicilioCalleNombre() {
        return domicilioCalleNombre;
    }

    public String getRutaEnCamino() {
        return rutaEnCamino;
    }

    public String getRutaOcupado() {
        return rutaOcupado;
    }

    public String getChoferNombre() {
        return choferNombre;
    }

    public String getMovilModelo() {
        return movilModelo;
    }

    public String getMovilPatente() {
        return movilPatente;
    }

    public double getDomicilioLng() {
        return domicilioLng;
    }

    public double getDomicilioLat() {
        return domicilioLat;
    }

    public void setFechaHoraAceptado(Date fechaHoraAceptado) {
        this.fechaHoraAceptado = fechaHoraAceptado;
    }

    public void setFechaHoraCreado(Date fechaHoraCreado) {
        this.fechaHoraCreado = fechaHoraCreado;
    }

    public void setFechaHoraOcupado(Date fechaHoraOcupado) {
        this.fechaHoraOcupado = fechaHoraOcupado;
    }

    public void setFechaHoraFinalizado(Date fechaHoraFinalizado) {
        this.fechaHoraFinalizado = fechaHoraFinalizado;
    }

    public void setDomicilioCalleNombre(String domicilioCalleNombre) {
        this.domicilioCalleNombre = domicilioCalleNombre;
    }

    public void setRutaEnCamino(String rutaEnCamino) {
        this.rutaEnCamino = rutaEnCamino;
    }

    public void setRutaOcupado(String rutaOcupado) {
        this.rutaOcupado = rutaOcupado;
    }

    public void setChoferNombre(String choferNombre) {
        this.choferNombre = choferNombre;
    }

    public void setMovilModelo(String movilModelo) {
        this.movilModelo = movilModelo;
    }

    public void setMovilPatente(String movilPatente) {
        this.movilPatente = movilPatente;
    }

    public void setDomicilioLng(double domicilioLng) {
        this.domicilioLng = domicilioLng;
    }

    public void setDomicilioLat(double domicilioLat) {
        this.domicilioLat = domicilioLat;
    }
}
