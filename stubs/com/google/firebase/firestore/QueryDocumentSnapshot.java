/*
 * Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (Cloud Firestore, in memory;
 * see FirebaseFirestore): a document of a query's result, which always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }
}
