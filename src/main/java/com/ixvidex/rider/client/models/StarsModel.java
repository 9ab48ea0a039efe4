package com.ixvidex.rider.client.models;

/**
 * The passenger's rating of a trip, written under viajes_calificados/<trip>. The getter names fix
 * the keys stars, comment and blockDriver. A null comment is left out of the stored node.
 */
public class StarsModel {

    private int stars;
    private String comment;
    private boolean blockDriver;

    public StarsModel(int stars, String comment, boolean blockDriver)
    {
        this.stars = stars;
        this.comment = comment;
        this.blockDriver = blockDriver;
    }

    public int getStars() {
        return stars;
    }

    public String getComment() {
        return comment;
    }

    public boolean isBlockDriver() {
        return blockDriver;
    }
}
