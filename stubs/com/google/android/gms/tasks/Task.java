/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): an operation of the
 * sign-in stand-in that has already finished, with its result or its exception; listeners hear of
 * it on the main looper.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult m_Result;
    private final Exception m_Exception;

    /* A null exception means the task succeeded. */
    public Task(TResult result, Exception exception) {
        m_Result = result;
        m_Exception = exception;
    }

    public boolean isSuccessful() {
        return m_Exception == null;
    }

    public TResult getResult() {
        // Gives null on failure; Play services' Task throws RuntimeExecutionException instead.
        return m_Result;
    }

    public Exception getException() {
        return m_Exception;
    }

    public void addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }
}
