package com.ixvidex.rider.models;

/**
 * What a conversation row shows from the members' own map fields: the other member's display name
 * and the current user's unseen count. Built by ConversationAdapter, not mapped from Firestore.
 */
public class ConversationDataModel {

    private String displayName;
    /**
     * Firestore returns integer numbers as 64-bit values. Left at 0 when the member has no
     * unseenCount.
     */
    private long unseenCount;

    public String getDisplayName() {
        return displayName;
    }

    public long getUnseenCount() {
        return unseenCount;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUnseenCount(long unseenCount) {
        this.unseenCount = unseenCount;
    }
}
