package com.ixvidex.rider.client.models;

import com.google.firebase.firestore.IgnoreExtraProperties;

/**
 * Firestore mapping of the promo document: the image URL of the promo dialog and the female-driver
 * option. Unknown fields are dropped.
 */
@IgnoreExtraProperties
public class PromoModel {

    private String image;
    private FemaleDriverModel femaleDriver;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public FemaleDriverModel getFemaleDriver() {
        return femaleDriver;
    }

    public void setFemaleDriver(FemaleDriverModel femaleDriver) {
        this.femaleDriver = femaleDriver;
    }
}
