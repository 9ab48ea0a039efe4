/*
 * Firestore model of one conversation. It holds the last displayed message with its type and
 * sender, a ride id, a map of member keys to numbers, and two dates. Extra document fields are
 * ignored when it is read.
 */
package com.ixvidex.rider.models;

import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.Map;

@IgnoreExtraProperties
public class ConversationModel {

    private String displayMessage;
    /**
     * Keyed by member string; Firestore returns whole numbers as Long, which matches this value
     * type.
     */
    private Map<String, Long> members;
    private Date lastMessageTimestamp;
    /**
     * Left null on a write, this field is filled with the server's time by Firestore, so clients
     * need not set it.
     */
    @ServerTimestamp
    private Date timestamp;
    private String rideId;
    private String sender;
    private String displayType;

    public String getDisplayMessage() {
        return displayMessage;
    }

    public Map<String, Long> getMembers() {
        return members;
    }

    /**
     * Unlike timestamp, this date is stored exactly as the caller sets it.
     */
    public Date getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getRideId() {
        return rideId;
    }

    public String getSender() {
        return sender;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public void setMembers(Map<String, Long> members) {
        this.members = members;
    }

    public void setLastMessageTimestamp(Date lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }
}
