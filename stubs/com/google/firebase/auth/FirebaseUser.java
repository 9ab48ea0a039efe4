// Stand-in for Firebase Authentication's signed-in user (com.google.firebase.auth.FirebaseUser),
// held in this process by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Unlike the real FirebaseUser, which is abstract, this is a plain class whose profile lives only
 * in memory; updateProfile never reaches a server, so its task has no failure path.
 */
public class FirebaseUser {

    private final String mUid;
    private volatile String mDisplayName;
    private final String mPhoneNumber;
    private final String mEmail;
    private final String mPhotoUrl;

    FirebaseUser(String uid, String displayName, String phoneNumber, String email, String photoUrl) {
        mUid = uid;
        mDisplayName = displayName;
        mPhoneNumber = phoneNumber;
        mEmail = email;
        mPhotoUrl = photoUrl;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    @Nullable
    public String getDisplayName() {
        return mDisplayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return mPhotoUrl != null ? Uri.parse(mPhotoUrl) : null;
    }

    @Nullable
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    /** Applies the request's display name (when it sets one) on the main looper, then completes. */
    @NonNull
    public Task<Void> updateProfile(@NonNull final UserProfileChangeRequest request) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseAuth.post(new Runnable() {
            @Override
            public void run() {
                if (request.mDisplayNameSet) {
                    mDisplayName = request.mDisplayName;
                }
                done.setResult(null);
            }
        });
        return done.getTask();
    }
}
