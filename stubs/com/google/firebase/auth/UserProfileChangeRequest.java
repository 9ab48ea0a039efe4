// Stand-in for Firebase Authentication's profile change (com.google.firebase.auth.UserProfileChangeRequest),
// applied by FirebaseUser.updateProfile.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * This stub carries only a display name; the real builder can also set a photo URI.
 */
public class UserProfileChangeRequest {

    final String mDisplayName;
    final boolean mDisplayNameSet;

    private UserProfileChangeRequest(String displayName, boolean displayNameSet) {
        mDisplayName = displayName;
        mDisplayNameSet = displayNameSet;
    }

    public static class Builder {
        private String mDisplayName;
        private boolean mDisplayNameSet;

        /** A null name removes the user's display name. */
        @NonNull
        public Builder setDisplayName(@Nullable String displayName) {
            mDisplayName = displayName;
            mDisplayNameSet = true;
            return this;
        }

        @NonNull
        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(mDisplayName, mDisplayNameSet);
        }
    }
}
