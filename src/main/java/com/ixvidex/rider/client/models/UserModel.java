package com.ixvidex.rider.client.models;

/**
 * The passenger's profile under clientes_moviles/<uid>. The getter names fix the keys nombre,
 * telefono and email. A field left null is not stored.
 */
public class UserModel {

    private String nombre;
    private String telefono;
    private String email;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
