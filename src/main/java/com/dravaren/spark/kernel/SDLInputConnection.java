/*
 * Bridges an input method to the native layer through Kernel static calls, while the base
 * connection keeps its own editing state. Key presses become native key down and up codes. On key
 * down, printing keys are also committed as text, so native code sees both the character and the
 * key code. Committed and composing text is forwarded before the base class handles it, and a
 * one-character backspace from the soft keyboard becomes DEL key events.
 */
package com.dravaren.spark.kernel;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class SDLInputConnection extends BaseInputConnection {
    private final static String TAG = "SparkTextInput";


    public SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {

        /*
         * This handles the keycodes aswell as the /sym/ and delete key and others
         */

        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.isPrintingKey()) {
                // The commitText override below forwards this character to Kernel.nativeCommitText
                // before the key code goes out on the next line.
                commitText(String.valueOf((char) event.getUnicodeChar()), 1);
            }
            Kernel.onNativeKeyDown(keyCode);
            return true;
            
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            Kernel.onNativeKeyUp(keyCode);
            return true;
        }
        // Down and up events are consumed above, so only other actions, such as ACTION_MULTIPLE,
        // reach the base class.
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        Kernel.nativeCommitText(text.toString(), newCursorPosition);
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        Kernel.nativeSetComposingText(text.toString(), newCursorPosition);
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {

        /*
        This is a hack to intercept delete action and forward it to our application.
        This is done, simply by producing KeyEvent.KEYCODE_DEL on the java side.
         */
        if (beforeLength == 1 && afterLength == 0) {
            // backspace(delete key on software keyboard)
            boolean result = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            // The base sendKeyEvent is used rather than the override, so the events go to the
            // target view instead of straight to Kernel. If the down event fails, the
            // short-circuit skips the up event.
            result = result && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

            if(!result) {
                // When either synthetic event was not delivered, native code still receives a full
                // DEL press and release.
                Kernel.onNativeKeyDown(KeyEvent.KEYCODE_DEL);
                Kernel.onNativeKeyUp(KeyEvent.KEYCODE_DEL);
            }

            return result;
        }

        return super.deleteSurroundingText(beforeLength, afterLength);
    }
}
