/*
 * Stand-in for Firebase Storage's UploadTask (not served here): a Task of TaskSnapshot that wraps
 * a real play-services-tasks Task, so its listeners run as those of any Task (on the main thread
 * unless an executor is given).
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Only state, result and success and failure listeners are forwarded; Firebase's UploadTask can
 * also pause, resume, cancel and report progress, which this stub lacks.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** What a finished upload tells: where the file was stored. */
    public static class TaskSnapshot {
        private final StorageReference mStorage;

        TaskSnapshot(StorageReference storage) {
            mStorage = storage;
        }

        public StorageReference getStorage() {
            return mStorage;
        }
    }

    private final Task<TaskSnapshot> mTask;

    UploadTask(Task<TaskSnapshot> task) {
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
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }
}
