// Stand-in for the Realtime Database's DataSnapshot (com.google.firebase.database): an unchanging
// value read from the in-memory Store; getValue(Class) maps it to beans through Mapper.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    /** A tree value (see Mapper.toTree); a query's children are held in query order. */
    private final Object mNode;

    DataSnapshot(DatabaseReference ref, Object node) {
        mRef = ref;
        mNode = node;
    }

    public boolean exists() {
        return mNode != null;
    }

    public boolean hasChildren() {
        return mNode instanceof Map;
    }

    @Nullable
    public String getKey() {
        return mRef.getKey();
    }

    @NonNull
    public DatabaseReference getRef() {
        return mRef;
    }

    /** null, Boolean, Long, Double, String, List&lt;Object&gt; or Map&lt;String, Object&gt;. */
    @Nullable
    public Object getValue() {
        return Mapper.plain(mNode);
    }

    /** @throws DatabaseException when the value does not have the shape of that type */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull Class<T> type) {
        return (T) Mapper.convert(mNode, type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(@NonNull GenericTypeIndicator<T> indicator) {
        return (T) Mapper.convert(mNode, Mapper.typeOf(indicator));
    }
}
