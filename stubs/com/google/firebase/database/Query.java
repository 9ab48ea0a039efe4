// Stand-in for the Realtime Database's Query (com.google.firebase.database.Query): a location in the
// in-memory Store with an order (by key, or by a child's value) and an optional limit.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

public class Query {

    final List<String> mPath;
    /** Child path whose value orders the children; null orders them by key. */
    final String mOrderChild;
    /** At most this many children, the first in order; below 0, the last -mLimit; 0 for all. */
    final int mLimit;

    Query(List<String> path, String orderChild, int limit) {
        mPath = path;
        mOrderChild = orderChild;
        mLimit = limit;
    }

    @NonNull
    public Query orderByChild(@NonNull String path) {
        return new Query(mPath, path, mLimit);
    }

    @NonNull
    public Query orderByKey() {
        return new Query(mPath, null, mLimit);
    }

    @NonNull
    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(mPath, mOrderChild, limit);
    }

    @NonNull
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(mPath, mOrderChild, -limit);
    }

    @NonNull
    public DatabaseReference getRef() {
        return new DatabaseReference(mPath);
    }

    /** Everything is in memory already. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Gets the current value, then again after every change of it, until removed. */
    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        Store.listen(this, listener, null, false);
        return listener;
    }

    /** Gets the current value once. */
    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        Store.listen(this, listener, null, true);
    }

    /** Gets an added event for each current child in order, then every change, until removed. */
    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        Store.listen(this, null, listener, false);
        return listener;
    }

    /** Removes the listener from this location and query; it gets nothing more. */
    public void removeEventListener(@NonNull ValueEventListener listener) {
        Store.unlisten(this, listener, null);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        Store.unlisten(this, null, listener);
    }

    boolean sameAs(Query other) {
        return mPath.equals(other.mPath) && Objects.equals(mOrderChild, other.mOrderChild)
                && mLimit == other.mLimit;
    }
}
