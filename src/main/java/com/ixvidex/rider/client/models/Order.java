/*
 * A bean holding a string f, a ParamsOrder p and a boolean d. The mapper builds it empty, or code
 * builds it in full through the three-argument constructor.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

// Queue message: function name (f), its parameters (p) and a flag (d)
@IgnoreExtraProperties
public class Order {

    private String f;
    private ParamsOrder p;
    private boolean d;

    public Order()
    {

    }

    public Order(String f, ParamsOrder p, boolean d)
    {
        this.f=f;
        this.p=p;
        this.d=d;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    /**
     * Because of the is prefix, this getter exposes the boolean under the key d.
     */
    public boolean isD() {
        return d;
    }

    public void setD(boolean d) {
        this.d = d;
    }

    public ParamsOrder getP() {
        return p;
    }

    public void setP(ParamsOrder p) {
        this.p = p;
    }
}
