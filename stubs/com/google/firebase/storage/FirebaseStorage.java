/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase.storage): the server's files, in
 * memory and process-wide, by their path ("conversations/<id>/<name>"). The host side (tests
 * playing the apps that upload) stores an object with
 *     FirebaseStorage.getInstance().getReference().child(path).putBytes(bytes);
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    /** Every object's bytes by its path. */
    final Map<String, byte[]> mObjects = new HashMap<>();

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /** The bucket's root. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
