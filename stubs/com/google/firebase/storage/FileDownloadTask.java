/*
 * Stand-in for com.google.firebase.storage.FileDownloadTask (Cloud Storage, in memory; see
 * FirebaseStorage): the Task of StorageReference.getFile, a real Task underneath that this class
 * passes Task's abstract calls to.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Forwards each Task call to the Task that getFile completes, and returns itself from the listener
 * calls so they chain. The library's class is a StorageTask with progress, pause and cancel; this
 * stub has none of these, and its snapshot holds no byte counts.
 */
public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    /** What a finished download reports. */
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }

    private final Task<TaskSnapshot> mTask;

    FileDownloadTask(Task<TaskSnapshot> task) {
        mTask = task;
    }

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }
}
