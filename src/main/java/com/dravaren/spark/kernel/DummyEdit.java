package com.dravaren.spark.kernel;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Focusable view that TextInput shows for the soft keyboard. The keyboard edits it through
 * SDLInputConnection, which hands typed text, composing text and keys to the native kernel.
 */
class DummyEdit extends View {

    public DummyEdit(Context context) {
        super(context);
        // Focusable in touch mode too, so it can take focus while the user touches the screen and
        // the keyboard can attach.
        setFocusableInTouchMode(true);
        setFocusable(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // A plain View must report itself as a text editor for the input method to show the soft
        // keyboard.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        // No extract UI: the keyboard won't cover the game with its own full-screen edit field in
        // landscape.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new SDLInputConnection(this, true);
    }
}
