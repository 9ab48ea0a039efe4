package com.ixvidex.rider.client.models;

/**
 * A legacy chat room under room/<uid>/<other>. The getter names fix the keys n (the other side's
 * name), u (the last message), t (the negated epoch milliseconds of the last message, so an
 * ascending sort puts the newest room first) and type.
 */
public class Room {

    private String n;
    private String u;
    private long t;
    private String type;

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public long getT() {
        return t;
    }

    public void setT(long t) {
        this.t = t;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
