/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID; see
 * FirebaseInstanceId): the installation's token.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
