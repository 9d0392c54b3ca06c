/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the answer
 * of a games / sign-in stand-in call, which has done its work already; a callback gets it on the
 * main looper, await returns it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R m_Result;

    public PendingResult(R result) {
        m_Result = result;
    }

    public R await() {
        // Main thread allowed; Play services throws there.
        return m_Result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(m_Result);
            }
        });
    }
}
