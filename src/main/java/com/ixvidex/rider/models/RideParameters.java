/*
 * Carries the settings for one ride request: an API key with a channel number, pickup and dropoff
 * points, and the user's name, phone and id. Values are gathered in the Builder, fixed in build(),
 * and then read only through getters. As a Parcelable, it can be put in an Intent or Bundle and
 * rebuilt on the other side by CREATOR.
 */
package com.ixvidex.rider.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RideParameters implements Parcelable{

    /**
     * Android uses this static field to rebuild instances from a Parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<RideParameters> CREATOR = new Creator<RideParameters>() {
        @Override
        public RideParameters createFromParcel(Parcel in) {
            return new RideParameters(in);
        }

        @Override
        public RideParameters[] newArray(int size) {
            return new RideParameters[size];
        }
    };
    /**
     * All fields are final and have no setters, so an instance cannot change after it is built or
     * unparcelled.
     */
    private final String apiKey;
    private final int channelId;
    private final Double pickupLat;
    private final Double pickupLng;
    private final String pickupAddress;
    private final String pickupComment;
    private final Double dropoffLat;
    private final Double dropoffLng;
    private final String dropoffAddress;
    private final String userName;
    private final String userPhone;
    private final String userId;

    /**
     * The write order here is the parcel format; the Parcel constructor must read the same types
     * in the same order, or every later field is read wrongly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiKey);
        dest.writeInt(channelId);
        // Coordinates are boxed Doubles that may be null, as setPickupToMyLocation leaves them,
        // and writeSerializable keeps that null, which writeDouble cannot.
        dest.writeSerializable(pickupLat);
        dest.writeSerializable(pickupLng);
        dest.writeString(pickupAddress);
        dest.writeString(pickupComment);
        dest.writeSerializable(dropoffLat);
        dest.writeSerializable(dropoffLng);
        dest.writeString(dropoffAddress);
        dest.writeString(userName);
        dest.writeString(userPhone);
        dest.writeString(userId);
    }

    /**
     * Mirrors writeToParcel step for step: string, int, two serializables, two strings, two
     * serializables, then four strings.
     */
    private RideParameters(Parcel in) {
        apiKey = in.readString();
        channelId = in.readInt();
        pickupLat = (Double) in.readSerializable();
        pickupLng = (Double) in.readSerializable();
        pickupAddress = in.readString();
        pickupComment = in.readString();
        dropoffLat = (Double) in.readSerializable();
        dropoffLng = (Double) in.readSerializable();
        dropoffAddress = in.readString();
        userName = in.readString();
        userPhone = in.readString();
        userId=in.readString();
    }

    /**
     * Private, so new instances come only from the Builder or from a Parcel.
     */
    private RideParameters(String apiKey,
                           int channelId,
                           Double pickupLat, Double pickupLng, String pickupAddress, String pickupComment,
                           Double dropoffLat, Double dropoffLng, String dropoffAddress,
                           String userName, String userPhone, String userId) {
        this.apiKey = apiKey;
        this.channelId = channelId;

        this.pickupLat = pickupLat;
        this.pickupLng = pickupLng;
        this.pickupAddress = pickupAddress;
        this.pickupComment = pickupComment;

        this.dropoffLat = dropoffLat;
        this.dropoffLng = dropoffLng;
        this.dropoffAddress = dropoffAddress;

        this.userName = userName;
        this.userPhone = userPhone;
        this.userId = userId;
    }

    /**
     * Collects values through chained setters; anything never set stays null, and channelId stays
     * 0. A later call to the same setter overwrites the earlier values.
     */
    public static class Builder {
        private String apiKey;
        private int channelId;

        private Double pickupLat;
        private Double pickupLng;
        private String pickupAddress;
        private String pickupComment;

        private Double dropoffLat;
        private Double dropoffLng;
        private String dropoffAddress;

        private String userName;
        private String userPhone;
        private String userId;

        /**
         * The key and the channel are always set together, so one call cannot change one without
         * the other.
         */
        public Builder setApiKey(String apiKey, int channelId) {
            this.apiKey = apiKey;
            this.channelId = channelId;
            return this;
        }

        public Builder setPickupLocation(Double lat, Double lng, String address, String comment) {
            this.pickupLat = lat;
            this.pickupLng = lng;
            this.pickupAddress = address;
            this.pickupComment = comment;
            return this;
        }

        public Builder setDropoffLocation(Double lat, Double lng, String address) {
            this.dropoffLat = lat;
            this.dropoffLng = lng;
            this.dropoffAddress = address;
            return this;
        }

        public Builder setUser(String name, String phone, String id) {
            this.userName = name;
            this.userPhone = phone;
            this.userId = id;
            return this;
        }

        /**
         * Clears all four pickup values to null, including any that setPickupLocation set earlier.
         * A null pickup is what marks a request to use the device's own location.
         */
        public Builder setPickupToMyLocation() {
            this.pickupLat = null;
            this.pickupLng = null;
            this.pickupAddress = null;
            this.pickupComment = null;

            return this;
        }

        /**
         * Copies the Builder's current values into a new instance, so later setter calls on the
         * same Builder do not change objects already built.
         */
        public RideParameters build(){
            return new RideParameters(apiKey, channelId, pickupLat,pickupLng,pickupAddress, pickupComment,
                    dropoffLat, dropoffLng, dropoffAddress, userName, userPhone, userId);
        }
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getChannelId() {
        return channelId;
    }

    public Double getPickupLat() {
        return pickupLat;
    }

    public Double getPickupLng() {
        return pickupLng;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getPickupComment() {
        return pickupComment;
    }

    public Double getDropoffLat() {
        return dropoffLat;
    }

    public Double getDropoffLng() {
        return dropoffLng;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserId() {
        return userId;
    }
}
