/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid): the installation's messaging token,
 * generated once and kept in the app's shared preferences (in memory until FirebaseInitProvider
 * has handed over the application context).
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.provider.FirebaseInitProvider;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.android.gms.appid";
    private static FirebaseInstanceId sInstance;

    private static Exception sFailure;

    private String mToken;

    private FirebaseInstanceId() {
    }

    /**
     * Host side: later token requests fail with this error, as they do with no network, until
     * called again with null.
     */
    public static void fail(Exception failure) {
        sFailure = failure;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final InstanceIdResult result = new InstanceIdResult(token());
        final Exception failure = sFailure;
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    source.setException(failure);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }

    private synchronized String token() {
        Context context = FirebaseInitProvider.getApplicationContext();
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("token")) {
            mToken = prefs.getString("token", null);
        }
        if (mToken == null) {
            mToken = random(8) + ":APA91b" + random(105);
        }
        if (prefs != null) {
            prefs.edit().putString("token", mToken).apply();
        }
        return mToken;
    }

    /** Random URL-safe characters from the given number of bytes. */
    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
