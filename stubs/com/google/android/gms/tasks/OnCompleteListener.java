/*
 * Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks): told when a
 * Task of the sign-in stand-in has finished.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
