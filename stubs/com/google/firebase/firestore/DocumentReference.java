/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, in memory; see
 * FirebaseFirestore): one document path. set() is what the host side (tests playing the other
 * apps and the server) writes documents with; update() changes one field of an existing document.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore mFirestore;
    final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public String getId() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) {
            throw new NullPointerException("Provided collection path must not be null.");
        }
        return new CollectionReference(mFirestore, FirebaseFirestore.checkPath(mPath + "/" + collectionPath, true));
    }

    /** Replaces the document with the map or bean. */
    public Task<Void> set(Object data) {
        mFirestore.write(mPath, Mapper.writeDocument(data, new Date()));
        return complete(null);
    }

    /**
     * Sets one field; a dotted path sets a key inside a map field (making the maps on the way).
     * Fails with NOT_FOUND when the document does not exist.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> update(String field, Object value) {
        synchronized (mFirestore) {
            Map<String, Object> current = mFirestore.mDocuments.get(mPath);
            if (current == null) {
                return complete(new FirebaseFirestoreException("No document to update: " + mPath,
                        FirebaseFirestoreException.Code.NOT_FOUND));
            }
            Map<String, Object> data = Mapper.copy(current);
            Map<String, Object> target = data;
            String[] keys = field.split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = target.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    target.put(keys[i], child);
                }
                target = (Map<String, Object>) child;
            }
            target.put(keys[keys.length - 1], Mapper.write(value, new Date()));
            mFirestore.write(mPath, data);
        }
        return complete(null);
    }

    public Task<DocumentSnapshot> get() {
        final DocumentSnapshot snapshot;
        synchronized (mFirestore) {
            Map<String, Object> data = mFirestore.mDocuments.get(mPath);
            snapshot = new DocumentSnapshot(this, data == null ? null : Mapper.copy(data));
        }
        final TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        FirebaseFirestore.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(snapshot);
            }
        });
        return source.getTask();
    }

    private static Task<Void> complete(final Exception error) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseFirestore.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    source.setResult(null);
                } else {
                    source.setException(error);
                }
            }
        });
        return source.getTask();
    }
}
