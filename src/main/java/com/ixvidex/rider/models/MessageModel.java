package com.ixvidex.rider.models;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * Firestore mapping of one chat message under conversations/<id>/messages. The type ("text",
 * "image", "audio" or "location") says which part is filled: text, audio, image or location.
 * Status 1 is sent, 2 delivered and 3 read. Unknown fields are dropped.
 */
@IgnoreExtraProperties
public class MessageModel {

    private String text;
    private String sender;
    private String receiver;
    private String type;
    /**
     * Firestore returns integer numbers as 64-bit values, matching long.
     */
    private long status;
    private String senderName;
    private String receiverName;
    /**
     * MessageAdapter and MessagingService set it from the conversation the message belongs to,
     * since the message document itself does not carry it.
     */
    private String conversationId;
    /**
     * Null when the message is written, so Firestore stores the server's commit time. It stays null
     * in the local snapshot until the server confirms the write.
     */
    @ServerTimestamp
    private Date timestamp;
    private Audio audio;
    private Image image;
    private Location location;

    public String getText() {
        return text;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getType() {
        return type;
    }

    public long getStatus() {
        return status;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Audio getAudio() {
        return audio;
    }

    public Image getImage() {
        return image;
    }

    public Location getLocation() {
        return location;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Audio part: the file name under conversations/<id>/ in Storage, also used for the local copy.
     */
    public static class Audio {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Image part: the URL Glide loads.
     */
    public static class Image {

        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Location part: the shared point, in degrees.
     */
    public static class Location {

        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
