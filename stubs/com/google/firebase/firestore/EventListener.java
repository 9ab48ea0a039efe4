/*
 * Stand-in for com.google.firebase.firestore.EventListener (Cloud Firestore, in memory; see
 * FirebaseFirestore): receives a snapshot listener's results on the main looper.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
