// Stand-in for the Firebase Realtime Database client (com.google.firebase.database.FirebaseDatabase):
// the server can't be had here, so the data is an in-memory tree that lives for this process (Store).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Collections;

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
}
