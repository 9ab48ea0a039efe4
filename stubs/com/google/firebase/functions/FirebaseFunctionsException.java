/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctionsException (Cloud Functions; see
 * FirebaseFunctions): a failed call, with its code and the details the server sent. Handlers on
 * the host side throw it to fail a call.
 */
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }

    private final Code mCode;
    private final Object mDetails;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        mCode = code;
        mDetails = details;
    }

    public Code getCode() {
        return mCode;
    }

    public Object getDetails() {
        return mDetails;
    }
}
