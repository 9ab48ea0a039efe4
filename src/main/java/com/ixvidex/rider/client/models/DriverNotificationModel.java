package com.ixvidex.rider.client.models;

/**
 * A message from the passenger for the driver's app, written under notifications/<key>. The getter
 * names fix the keys name, message, title and carId.
 */
public class DriverNotificationModel {

    private String name;
    private String message;
    private String title;
    private String carId;

    public DriverNotificationModel(String name, String message, String title, String carId)
    {
        this.name = name;
        this.message = message;
        this.title = title;
        this.carId = carId;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getCarId() {
        return carId;
    }
}
