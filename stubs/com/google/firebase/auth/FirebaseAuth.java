// Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth): the sign-in
// service can't be had here, so this keeps the signed-in user in this process.
// Entry point for tests and the start: signInWithProfile(name, phone, email, photoUrl) signs in a
// new user at once, as the sign-in service would hand one over.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    /** Called on the main looper once when added and after every sign-in or sign-out. */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser mUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null when signed out. */
    @Nullable
    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    /** Signs in a new user with a new uid and no profile; completes on the main looper. */
    @NonNull
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> done = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                final FirebaseUser user = signIn(new FirebaseUser(newUid(), null, null, null, null));
                done.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return done.getTask();
    }

    /**
     * Signs in, at once, a new user (new uid) with this profile, as the sign-in service would hand
     * one over. Any value may be null. For tests and the start.
     */
    @NonNull
    public FirebaseUser signInWithProfile(@Nullable String displayName, @Nullable String phoneNumber,
                                          @Nullable String email, @Nullable String photoUrl) {
        return signIn(new FirebaseUser(newUid(), displayName, phoneNumber, email, photoUrl));
    }

    public void signOut() {
        mUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.add(listener);
        notifyLater(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        mListeners.remove(listener);
    }

    private FirebaseUser signIn(FirebaseUser user) {
        mUser = user;
        notifyListeners();
        return user;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            notifyLater(listener);
        }
    }

    /** A listener removed before its turn is not called. */
    private void notifyLater(final AuthStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mListeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
