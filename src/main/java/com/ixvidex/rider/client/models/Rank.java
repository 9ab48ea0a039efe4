/*
 * Has the same shape as Order, with a string f, a boolean d and a parameter object p, but p here
 * is a ParamsRank.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Rank
{
    private String f;
    private ParamsRank p;
    private boolean d;

    /**
     * The mapper uses this empty constructor, then fills f, p and d through the setters.
     */
    public Rank()
    {

    }

    public Rank(String f, ParamsRank p, boolean d)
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

    public boolean isD() {
        return d;
    }

    public void setD(boolean d) {
        this.d = d;
    }

    public ParamsRank getP() {
        return p;
    }

    public void setP(ParamsRank p) {
        this.p = p;
    }
}
