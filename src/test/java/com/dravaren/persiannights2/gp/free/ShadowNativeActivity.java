/*
 * Robolectric shadow for NativeActivity so the game activity can start in tests. The RealObject
 * field gives the shadow the activity it stands for, and the @Direct reflector calls the real
 * Activity.onCreate on it, skipping both shadow dispatch and NativeActivity's own onCreate.
 */
package com.dravaren.persiannights2.gp.free;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of NativeActivity without a native library: onCreate runs only Activity.onCreate.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    /**
     * Robolectric injects the shadowed NativeActivity instance here.
     */
    @org.robolectric.annotation.RealObject
    private NativeActivity m_Activity;

    @Implementation
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Without @Direct, this call would pass back through the shadows instead of reaching
        // Activity's real code.
        reflector(ActivityReflector.class, m_Activity).onCreate(savedInstanceState);
    }

    /**
     * Typed for Activity so the call resolves to Activity.onCreate and not NativeActivity's
     * override.
     */
    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
