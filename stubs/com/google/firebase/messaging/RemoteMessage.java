/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a data
 * message. The host side builds it with new RemoteMessage.Builder(to).setFrom(sender).setData(map)
 * .build(), as Firebase Cloud Messaging hands the app a message with its sender.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    private RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** The sender that the host side gave. */
    public String getFrom() {
        return mFrom;
    }

    public static class Builder {
        private final Map<String, String> mData = new HashMap<>();
        private String mFrom;

        /** to: the destination address, which must be given. */
        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
        }

        /** Host side: the sender, a sender id or /topics/<topic>. */
        public Builder setFrom(String from) {
            mFrom = from;
            return this;
        }

        public Builder setData(Map<String, String> data) {
            mData.clear();
            mData.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mFrom, mData);
        }
    }
}
