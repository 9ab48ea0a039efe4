/*
 * Stand-in for com.google.firebase.firestore.QuerySnapshot (Cloud Firestore, in memory; see
 * FirebaseFirestore): a query's documents in query order.
 */
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> mDocuments;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        mDocuments = Collections.unmodifiableList(documents);
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return mDocuments.iterator();
    }

    /** Same documents (ids and data) in the same order. */
    boolean sameDocuments(QuerySnapshot other) {
        if (other.mDocuments.size() != mDocuments.size()) {
            return false;
        }
        for (int i = 0; i < mDocuments.size(); i++) {
            DocumentSnapshot a = mDocuments.get(i);
            DocumentSnapshot b = other.mDocuments.get(i);
            if (!a.reference().mPath.equals(b.reference().mPath) || !a.data().equals(b.data())) {
                return false;
            }
        }
        return true;
    }
}
