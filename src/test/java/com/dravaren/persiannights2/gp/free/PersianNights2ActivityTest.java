/*
 * Robolectric tests for PersianNights2Activity and the ActivityEventDispatcher behind it. The
 * nested AndroidXInput shadow and the test modules First and Second all append to the static
 * s_Calls, which is cleared before each test. The first test checks that each class named in
 * BuildConfig.MODULES is created as exactly that class, found again as the same object, and
 * survives a full lifecycle. The second checks that gamepad and joystick input go to the engine
 * while keyboard input reaches a focused view. The third checks the dispatcher's lifecycle order
 * and how it chains activity results.
 */
package com.dravaren.persiannights2.gp.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravaren.axinput.AndroidXInput;
import com.dravaren.module.ActivityEventDispatcher;
import com.dravaren.module.ActivityModule;
import com.dravaren.spark.kernel.Kernel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PersianNights2ActivityTest.ShadowAndroidXInput.class)
public class PersianNights2ActivityTest
{
    /**
     * Static because the shadow's static methods and the module instances all write to it.
     */
    static final List<String> s_Calls = new ArrayList<>();

    @Before
    public void clear()
    {
        s_Calls.clear();
    }

    @Test
    public void startsEveryModuleAndDrivesItThroughTheLifecycle() throws Exception
    {
        final ActivityController<PersianNights2Activity> controller = Robolectric.buildActivity(PersianNights2Activity.class).setup();
        final PersianNights2Activity activity = controller.get();

        final HashSet<Object> modules = new HashSet<>();
        for (String name : BuildConfig.MODULES)
        {
            final Object module = activity.findModuleInstance(Class.forName(name));
            assertEquals(name, module.getClass().getName());
            modules.add(module);
        }
        // One distinct instance per name; two names sharing an object would shrink the set.
        assertEquals(BuildConfig.MODULES.length, modules.size());
        assertSame(activity.findModuleInstance(Kernel.class), activity.findModuleInstance(Kernel.class));

        // Includes restart, so each module also sees a stop followed by a second start.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void controllerInputGoesToTheEngineAndOtherInputToTheNativeActivity()
    {
        final PersianNights2Activity activity = Robolectric.buildActivity(PersianNights2Activity.class).setup().get();

        // Source SOURCE_GAMEPAD is what sends this key to the engine rather than to the window.
        final KeyEvent gamepad = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD);
        assertTrue(activity.dispatchKeyEvent(gamepad));
        assertEquals("key " + KeyEvent.KEYCODE_BUTTON_A, s_Calls.get(0));

        final MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -0.5f, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        // The float coordinates are recorded by string concatenation, giving 0.5 and -0.5.
        assertEquals("motion 0.5 -0.5", s_Calls.get(1));

        // Other input reaches the native activity's window, here a focused view.
        final View view = new View(activity);
        view.setFocusableInTouchMode(true);
        activity.addContentView(view, new ViewGroup.LayoutParams(1, 1));
        view.requestFocus();
        // Running the looper lets the focus request take effect before keys are dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener returns the result of add, which is true, so the view consumes the key.
        view.setOnKeyListener((v, keyCode, event) -> s_Calls.add("view " + keyCode));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD)));
        // Even with a focused view, a gamepad key still goes to the engine.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, 3, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        assertEquals("view " + KeyEvent.KEYCODE_A, s_Calls.get(2));
        assertEquals("key " + KeyEvent.KEYCODE_B, s_Calls.get(3));
        final MotionEvent mouse = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(mouse);
        // The mouse hover reaches neither the engine shadow nor the view listener, so the count
        // stays at 4.
        assertEquals(4, s_Calls.size());
    }

    @Test
    public void dispatcherCreatesModulesByNameAndKeepsTheirOrder()
    {
        // Modules are created from class names, so First and Second need public no-argument
        // constructors.
        final ActivityEventDispatcher dispatcher = new ActivityEventDispatcher(new String[] { First.class.getName(), Second.class.getName() });
        final Activity activity = Robolectric.buildActivity(Activity.class).get();

        dispatcher.onCreate(activity, null);
        dispatcher.onStart();
        dispatcher.onResume();
        dispatcher.onPause();
        dispatcher.onStop();
        dispatcher.onDestroy();
        // Create, start and pause run in the given order; resume, stop and destroy run in reverse.
        assertEquals(List.of("First create", "Second create", "First start", "Second start", "Second resume", "First resume",
            "First pause", "Second pause", "Second stop", "First stop", "Second destroy", "First destroy"), s_Calls);

        // The first module that handles a result ends it.
        s_Calls.clear();
        assertTrue(dispatcher.onActivityResult(7, Activity.RESULT_OK, null));
        // For request 7 First returns false and Second true, so both are asked and the call
        // returns true.
        assertEquals(List.of("First result", "Second result"), s_Calls);
        // Request 8 is handled by neither module, so the dispatcher returns false.
        assertFalse(dispatcher.onActivityResult(8, Activity.RESULT_OK, null));
        assertSame(dispatcher, dispatcher.findInstance(ActivityEventDispatcher.class));
    }

    public static class First extends ActivityModule
    {
        private void record(final String call) { s_Calls.add(getClass().getSimpleName() + " " + call); }
        @Override public void onCreate(final Activity activity, final Bundle state) { record("create"); }
        @Override public void onStart() { record("start"); }
        @Override public void onResume() { record("resume"); }
        @Override public void onPause() { record("pause"); }
        @Override public void onStop() { record("stop"); }
        @Override public void onDestroy() { record("destroy"); }
        @Override public boolean onActivityResult(final int request, final int result, final Intent data)
        {
            record("result");
            // Only instances of Second claim request 7; First inherits the same code but fails the
            // type check.
            return request == 7 && this instanceof Second;
        }
    }

    public static class Second extends First {}

    @Implements(AndroidXInput.class)
    public static class ShadowAndroidXInput
    {
        @Implementation
        public static void onNativeKeyEvent(final int deviceId, final int action, final int keyCode)
        {
            // Only the key code is recorded; device id and action are ignored.
            s_Calls.add("key " + keyCode);
        }

        @Implementation
        public static void onNativeMotionEvent(final int deviceId, final int action, final float x, final float y, final float z, final float rz, final float hatX, final float hatY)
        {
            // Only x and y are recorded; the other axes and the hat values are dropped.
            s_Calls.add("motion " + x + " " + y);
        }
    }
}
