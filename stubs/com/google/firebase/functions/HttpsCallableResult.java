/*
 * Stand-in for com.google.firebase.functions.HttpsCallableResult (Cloud Functions; see
 * FirebaseFunctions): the data a callable's handler answered.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object mData;

    HttpsCallableResult(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
