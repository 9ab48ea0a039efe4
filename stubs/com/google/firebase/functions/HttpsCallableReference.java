/*
 * Stand-in for com.google.firebase.functions.HttpsCallableReference (Cloud Functions; see
 * FirebaseFunctions): calls the handler the host side registered under the callable's name.
 */
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

/**
 * Runs the host's handler for the callable on the main looper and completes the Task.
 */
public class HttpsCallableReference {

    private final String mName;

    HttpsCallableReference(String name) {
        mName = name;
    }

    /** Handlers answer at once on the main looper: there is no network to wait for. */
    public HttpsCallableReference withTimeout(long timeout, TimeUnit units) {
        // The timeout is ignored, while the real client fails a call that runs past it with
        // DEADLINE_EXCEEDED.
        return this;
    }

    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FirebaseFunctions.CallableHandler handler = FirebaseFunctions.handler(mName);
                if (handler == null) {
                    source.setException(new FirebaseFunctionsException("NOT_FOUND",
                            FirebaseFunctionsException.Code.NOT_FOUND, null));
                    return;
                }
                try {
                    source.setResult(new HttpsCallableResult(handler.call(data)));
                } catch (FirebaseFunctionsException e) {
                    source.setException(e);
                } catch (Exception e) {
                    FirebaseFunctionsException internal = new FirebaseFunctionsException("INTERNAL",
                            FirebaseFunctionsException.Code.INTERNAL, null);
                    internal.initCause(e);
                    source.setException(internal);
                }
            }
        });
        return source.getTask();
    }
}
