/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore, in memory;
 * see FirebaseFirestore): remove() stops a snapshot listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
