/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, in memory; see
 * FirebaseFirestore): a document's data as it was when read.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference mReference;
    private final Map<String, Object> mData;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        mReference = reference;
        mData = data;
    }

    public String getId() {
        return mReference.getId();
    }

    public boolean exists() {
        return mData != null;
    }

    /** A copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return mData == null ? null : Mapper.copy(mData);
    }

    /** The fields mapped onto a bean of the class, or null when the document does not exist. */
    public <T> T toObject(Class<T> valueType) {
        return mData == null ? null : Mapper.read(mData, valueType);
    }

    DocumentReference reference() {
        return mReference;
    }

    Map<String, Object> data() {
        return mData;
    }
}
