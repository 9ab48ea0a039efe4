/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore, in memory; see
 * FirebaseFirestore): a collection path, queried as a whole, with add() writing a new document
 * under a generated id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Date;
import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        return new DocumentReference(mFirestore, FirebaseFirestore.checkPath(mPath + "/" + documentPath, false));
    }

    /** Writes the map or bean (a null @ServerTimestamp Date field gets the write time). */
    public Task<DocumentReference> add(Object data) {
        Map<String, Object> document = Mapper.writeDocument(data, new Date());
        final DocumentReference reference = document(mFirestore.newId());
        mFirestore.write(reference.mPath, document);
        final TaskCompletionSource<DocumentReference> source = new TaskCompletionSource<>();
        FirebaseFirestore.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(reference);
            }
        });
        return source.getTask();
    }
}
