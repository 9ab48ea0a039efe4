// Stand-in for the Realtime Database's DatabaseReference (com.google.firebase.database): a location in
// the in-memory Store. Writes apply at once; listeners hear of them and the returned Tasks complete
// on the main looper.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, 0);
    }

    /** path may hold several keys separated by '/'. */
    @NonNull
    public DatabaseReference child(@NonNull String path) {
        return new DatabaseReference(Store.path(mPath, path));
    }

    /** A child with a new unique key; keys made later sort after it. */
    @NonNull
    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    /** The last key of the path, null at the root. */
    @Nullable
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** Replaces the value here; null removes it. */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return Store.write(Collections.singletonMap(mPath, Mapper.toTree(value)));
    }

    /** Each key is a '/'-separated path under this location; all are applied together. */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(Store.path(mPath, e.getKey()), Mapper.toTree(e.getValue()));
        }
        return Store.write(writes);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }
}
