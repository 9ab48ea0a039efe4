/*
 * Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage, in memory; see
 * FirebaseStorage): a path in the bucket. getFile writes the object's bytes into a local file;
 * putBytes is the host side's upload.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage mStorage;
    private final String mPath;

    StorageReference(FirebaseStorage storage, String path) {
        mStorage = storage;
        mPath = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder path = new StringBuilder(mPath);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                path.append(path.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(mStorage, path.toString());
    }

    /** Host side: stores the bytes as this path's object (at once; the Task completes later). */
    public Task<Void> putBytes(byte[] bytes) {
        synchronized (mStorage) {
            mStorage.mObjects.put(mPath, bytes.clone());
        }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /** Writes the object's bytes into the file; fails when there is no such object. */
    public FileDownloadTask getFile(final File destinationFile) {
        final TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                synchronized (mStorage) {
                    bytes = mStorage.mObjects.get(mPath);
                }
                if (bytes == null) {
                    source.setException(new FileNotFoundException("Object does not exist at location: " + mPath));
                    return;
                }
                try (OutputStream out = new FileOutputStream(destinationFile)) {
                    out.write(bytes);
                } catch (IOException e) {
                    source.setException(e);
                    return;
                }
                source.setResult(new FileDownloadTask.TaskSnapshot());
            }
        });
        return new FileDownloadTask(source.getTask());
    }
}
