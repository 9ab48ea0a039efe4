/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging.FirebaseMessaging):
 * the topics this installation is subscribed to, kept as a set. The host side (tests playing
 * Firebase Cloud Messaging) reads them with getSubscribedTopics() and delivers messages by handing
 * RemoteMessages to the app's FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** Host side: the topics subscribed to now. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(mTopics));
    }

    private Task<Void> change(final String topic, boolean subscribe) {
        final boolean valid = topic != null && TOPIC.matcher(topic).matches();
        if (valid) {
            synchronized (this) {
                if (subscribe) {
                    mTopics.add(topic);
                } else {
                    mTopics.remove(topic);
                }
            }
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    source.setResult(null);
                } else {
                    source.setException(new IllegalArgumentException("Invalid topic name: " + topic
                            + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}."));
                }
            }
        });
        return source.getTask();
    }
}
