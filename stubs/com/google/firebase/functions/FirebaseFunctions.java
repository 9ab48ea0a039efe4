/*
 * Stand-in for Cloud Functions for Firebase (com.google.firebase.functions). The callables belong
 * to the dispatch server, which is not rebuilt here: the host side (a test, or the start of a run)
 * plays it by registering a handler per callable name.
 *
 * Host side:
 *     FirebaseFunctions.setHandler("dispatchNewRide", new FirebaseFunctions.CallableHandler() {
 *         public Object call(Object data) throws FirebaseFunctionsException {
 *             return 42;   // becomes HttpsCallableResult.getData()
 *         }
 *     });
 *     // a handler fails a call with:
 *     //     throw new FirebaseFunctionsException("message", FirebaseFunctionsException.Code.X, details);
 *     FirebaseFunctions.setHandler("dispatchNewRide", null);   // removes it
 *
 * A call runs its handler on the main looper and completes the Task there. A name with no handler
 * fails with Code.NOT_FOUND; any other exception a handler throws fails with Code.INTERNAL.
 */
package com.google.firebase.functions;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {

    /** The server's code for one callable: the call's data in, the result's data out. */
    public interface CallableHandler {
        Object call(Object data) throws FirebaseFunctionsException;
    }

    private static final Map<String, CallableHandler> sHandlers = new HashMap<>();
    private static FirebaseFunctions sInstance;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFunctions();
        }
        return sInstance;
    }

    /** Host side: registers (or, with null, removes) the handler of a callable. */
    public static void setHandler(String name, CallableHandler handler) {
        synchronized (sHandlers) {
            if (handler == null) {
                sHandlers.remove(name);
            } else {
                sHandlers.put(name, handler);
            }
        }
    }

    static CallableHandler handler(String name) {
        synchronized (sHandlers) {
            return sHandlers.get(name);
        }
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
