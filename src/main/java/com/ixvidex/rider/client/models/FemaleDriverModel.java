package com.ixvidex.rider.client.models;

import java.io.Serializable;

/**
 * The female-driver option of the promo document, passed to TripActivity in the "femaleDriver"
 * extra. Every field is a String or a boolean, so Java serialization covers the whole object.
 */
public class FemaleDriverModel implements Serializable {

    private boolean enabled;
    private String title;
    private String message;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
