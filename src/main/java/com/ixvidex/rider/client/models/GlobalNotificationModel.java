/*
 * Holds a notification flag with a message and a title. Unlike most of the models here, it has no
 * @IgnoreExtraProperties annotation.
 */
package com.ixvidex.rider.client.models;

public class GlobalNotificationModel {

    private boolean notification;
    private String message;
    private String title;

    public GlobalNotificationModel()
    {

    }

    public GlobalNotificationModel(boolean notification, String message, String title)
    {
        this.notification = notification;
        this.message = message;
        this.title = title;
    }

    /**
     * The boolean getter uses the is prefix, so the bean property it exposes is named
     * notification, matching the field.
     */
    public boolean isNotification() {
        return notification;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
