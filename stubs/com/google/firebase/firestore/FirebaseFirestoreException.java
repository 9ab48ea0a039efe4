/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore, in
 * memory; see FirebaseFirestore): a failed operation and its status code.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }

    private final Code mCode;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        mCode = code;
    }

    public Code getCode() {
        return mCode;
    }
}
