package com.ixvidex.rider.client.models;

/**
 * A notification shown in the notifications list. The timestamp is epoch milliseconds and may be
 * stored negated.
 */
public class NotificationModel {

    private String title;
    private String message;
    private long timestamp;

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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
