/*
 * A bean of six properties: a Coords c, a string dir, longs ct and ut, an int s and a string qid.
 * Its database keys are these same short names.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * No constructor is declared, so the implicit one leaves c, dir and qid null and the numbers 0
 * until set.
 */
@IgnoreExtraProperties
public class OrderJob
{
    private Coords c;
    private String dir;
    private long ct;
    private long ut;
    private int s;
    private String qid;

    public Coords getC() {
        return c;
    }

    public void setC(Coords c) {
        this.c = c;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public long getCt() {
        return ct;
    }

    public void setCt(long ct) {
        this.ct = ct;
    }

    public long getUt() {
        return ut;
    }

    public void setUt(long ut) {
        this.ut = ut;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

}
