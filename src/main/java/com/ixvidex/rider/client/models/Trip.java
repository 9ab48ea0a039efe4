/*
 * Describes one trip request as a Firebase-mapped bean: a customer name and phone, address parts
 * with comments and coordinates, numeric ids, a state code and a resolution code. It also holds a
 * creation time, a token, a string id and a wait message. Its only members are getters and
 * setters, and none of them validate or derive values.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Stored keys with no matching property are skipped during mapping, so the server may hold more
 * fields than this class.
 */
@IgnoreExtraProperties
public class Trip
{
    private String clienteNombre;
    private String domicilioCalleNombre;
    private String domicilioNumero;
    private String domicilioOtro;
    private String domicilioComentarios;
    /**
     * The int and long fields are primitives, so a key missing from the snapshot leaves them at 0,
     * which looks the same as a stored 0.
     */
    private int estado_id;
    private long viaje_id;
    private long cliente_id;
    private long creado;
    private double domicilioLat;
    private double domicilioLon;
    private String token;
    /**
     * This string id is separate from the numeric viaje_id. The two are set independently, and
     * nothing here keeps them in step.
     */
    private String id;
    private long movil_id;
    private int resolucion_id;
    private String waitMessage;
    private String telefono;

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getClienteNombre() {
        return clienteNombre;
    }

    public void setClienteNombre(String clienteNombre) {
        this.clienteNombre = clienteNombre;
    }

    public String getDomicilioCalleNombre() {
        return domicilioCalleNombre;
    }

    public void setDomicilioCalleNombre(String domicilioCalleNombre) {
        this.domicilioCalleNombre = domicilioCalleNombre;
    }

    public String getDomicilioNumero() {
        return domicilioNumero;
    }

    public void setDomicilioNumero(String domicilioNumero) {
        this.domicilioNumero = domicilioNumero;
    }

    public String getDomicilioOtro() {
        return domicilioOtro;
    }

    public void setDomicilioOtro(String domicilioOtro) {
        this.domicilioOtro = domicilioOtro;
    }

    public String getDomicilioComentarios() {
        return domicilioComentarios;
    }

    public void setDomicilioComentarios(String domicilioComentarios) {
        this.domicilioComentarios = domicilioComentarios;
    }

    /**
     * Accessor names with underscores keep the underscore in the database key. So estado_id,
     * viaje_id, cliente_id, movil_id and resolucion_id must be spelled that way in stored data.
     */
    public int getEstado_id() {
        return estado_id;
    }

    public void setEstado_id(int estado_id) {
        this.estado_id = estado_id;
    }

    public long getViaje_id() {
        return viaje_id;
    }

    public void setViaje_id(long viaje_id) {
        this.viaje_id = viaje_id;
    }

    public long getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(long cliente_id) {
        this.cliente_id = cliente_id;
    }

    public long getCreado() {
        return creado;
    }

    public void setCreado(long creado) {
        this.creado = creado;
    }

    public double getDomicilioLat() {
        return domicilioLat;
    }

    public void setDomicilioLat(double domicilioLat) {
        this.domicilioLat = domicilioLat;
    }

    /**
     * Longitude uses the suffix Lon here, so its key is domicilioLon, unlike the Lng spelling in
     * HistoryModel.
     */
    public double getDomicilioLon() {
        return domicilioLon;
    }

    public void setDomicilioLon(double domicilioLon) {
        this.domicilioLon = domicilioLon;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getMovil_id() {
        return movil_id;
    }

    public void setMovil_id(long movil_id) {
        this.movil_id = movil_id;
    }

    public int getResolucion_id() {
        return resolucion_id;
    }

    public void setResolucion_id(int resolucion_id) {
        this.resolucion_id = resolucion_id;
    }

    public String getWaitMessage() {
        return waitMessage;
    }

    public void setWaitMessage(String waitMessage) {
        this.waitMessage = waitMessage;
    }
}
