/*
 * Groups nine string properties about a car and its driver into a bean that the Firebase Realtime
 * Database mapper fills through the setters and reads through the getters. It has no logic, so
 * each value is exactly what was stored or set.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Keys in a snapshot that have no matching property here are skipped rather than reported when a
 * Car is built.
 */
@IgnoreExtraProperties
public class Car {
    private String choferNombre;
    private String choferFoto;
    private String licencia;
    private String marcaModelo;
    private String patente;
    private String token;
    private String chofer_id;
    private String choferUid;
    private String foto;

    public String getChoferNombre() {
        return choferNombre;
    }

    public void setChoferNombre(String choferNombre) {
        this.choferNombre = choferNombre;
    }

    public String getChoferFoto() {
        return choferFoto;
    }

    public void setChoferFoto(String choferFoto) {
        this.choferFoto = choferFoto;
    }

    public String getLicencia() {
        return licencia;
    }

    public void setLicencia(String licencia) {
        this.licencia = licencia;
    }

    public String getMarcaModelo() {
        return marcaModelo;
    }

    public void setMarcaModelo(String marcaModelo) {
        this.marcaModelo = marcaModelo;
    }

    public String getPatente() {
        return patente;
    }

    public void setPatente(String patente) {
        this.patente = patente;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Property names come from the accessor names, so this pair uses the key chofer_id with its
     * underscore, a separate key from choferUid below.
     */
    public String getChofer_id() {
        return chofer_id;
    }

    public void setChofer_id(String chofer_id) {
        this.chofer_id = chofer_id;
    }

    public String getChoferUid() {
        return choferUid;
    }

    public void setChoferUid(String choferUid) {
        this.choferUid = choferUid;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }
}
