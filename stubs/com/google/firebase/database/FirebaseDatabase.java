// Stand-in for the Firebase Realtime Database client (com.google.firebase.database.FirebaseDatabase):
// the server can't be had here, so the data is an in-memory tree that lives for this process (Store).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /**
     * Host side: the server's security rules refuse writes at and under these '/'-separated paths
     * (their tasks fail with "Permission denied") until called again; with none, all are allowed.
     */
    public static void denyWrites(String... paths) {
        List<List<String>> denied = new ArrayList<>();
        for (String path : paths) {
            denied.add(Store.path(Collections.<String>emptyList(), path));
        }
        Store.deny(denied);
    }
}
