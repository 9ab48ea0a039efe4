/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore): the server itself, in memory and
 * process-wide. Documents are maps of values (String, Boolean, Long, Double, Date, Map, List)
 * kept under their full paths ("tenants/t/conversations/c"), so collections nest. Writes apply at
 * once; their Tasks complete on the main looper, where the snapshot listeners of the queries whose
 * results changed are called too.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseFirestore sInstance;

    /** Every document by its full path. */
    final TreeMap<String, Map<String, Object>> mDocuments = new TreeMap<>();
    final List<Query.Registration> mRegistrations = new ArrayList<>();
    /** Collection paths whose reads the security rules refuse. */
    final List<String> mDeniedReads = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    /**
     * Host side: the server's security rules refuse listens on these collection paths (their
     * snapshot listeners get PERMISSION_DENIED) until called again; with none, all are allowed.
     */
    public static void denyReads(String... collectionPaths) {
        FirebaseFirestore firestore = getInstance();
        synchronized (firestore) {
            firestore.mDeniedReads.clear();
            firestore.mDeniedReads.addAll(Arrays.asList(collectionPaths));
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    /** Joins path segments, checking that a collection path has an odd number of them. */
    static String checkPath(String path, boolean collection) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be null or empty.");
        }
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. It has " + segments.length + " segments: " + path);
        }
        return path;
    }

    synchronized String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(mRandom.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /** Stores a document and lets the listeners know. */
    void write(String path, Map<String, Object> data) {
        final List<Query.Registration> registrations;
        synchronized (this) {
            mDocuments.put(path, data);
            registrations = new ArrayList<>(mRegistrations);
        }
        for (final Query.Registration registration : registrations) {
            post(new Runnable() {
                @Override
                public void run() {
                    registration.deliver();
                }
            });
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
