package com.dravaren.axinput;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/*
 * Game controller input: sees each key and generic motion event before the native activity, and
 * hands the events of gamepads, joysticks and d-pads to the engine.
 */
public class AndroidXInput
{
    /* Forwards a controller key event to the engine; other events are left to the caller. */
    public static boolean dispatchKeyEvent(final KeyEvent event)
    {
        // Events from other sources return false so the caller can hand them to the activity's
        // normal handling.
        if (!isControllerEvent(event))
            return false;

        onNativeKeyEvent(event.getDeviceId(), event.getAction(), event.getKeyCode());
        return true;
    }

    /* Forwards a controller motion event with its stick and hat axes to the engine. */
    public static boolean dispatchGenericMotionEvent(final MotionEvent event)
    {
        if (!isControllerEvent(event))
            return false;

        // Six axes are always sent; an axis the device lacks reads 0 from getAxisValue.
        onNativeMotionEvent(event.getDeviceId(), event.getAction(),
            event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
            event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
            event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        return true;
    }

    private static boolean isControllerEvent(final InputEvent event)
    {
        // isFromSource tests source bits, so a device reporting several sources matches if any one
        // of these three is among them.
        return event.isFromSource(InputDevice.SOURCE_GAMEPAD)
            || event.isFromSource(InputDevice.SOURCE_JOYSTICK)
            || event.isFromSource(InputDevice.SOURCE_DPAD);
    }

    /**
     * Bound to the engine's native library; calling before it is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void onNativeKeyEvent(int deviceId, int action, int keyCode);
    public static native void onNativeMotionEvent(int deviceId, int action, float x, float y, float z, float rz, float hatX, float hatY);
}
