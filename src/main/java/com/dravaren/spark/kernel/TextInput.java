/*
 * Places an invisible editor view over a given screen rectangle so the soft keyboard has a target,
 * and tells native code when the keyboard goes away. showTextInput and hideTextInput record the
 * wanted state in mVisible and post work to the UI thread. Each task checks mVisible again there,
 * so the most recent call decides. A global layout listener compares the root view height with the
 * visible display frame to tell whether the keyboard is up.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

class TextInput {

    /**
     * Static and created on the first show, then reused and moved; initialize clears it so the
     * next show builds a new one.
     */
    protected static View mTextEdit;

    private boolean mVisible = false;

    // Currently selected activity instance
    private final Activity mActivity;

    public TextInput(Activity activity) {
        mActivity = activity;

        // Detect shown and hidden keyboard
        final View activityRootView = activity.findViewById(android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                activityRootView.getWindowVisibleDisplayFrame(r);

                // The hidden height is taken as the keyboard. A 1920 root with an 820-tall frame
                // gives 1100, which counts as shown. A 72-pixel navigation bar alone gives 72,
                // which counts as hidden.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100) {
                    // keyboard shown
                }
                else {
                    // Reported only while input is requested, so native code hears when the
                    // keyboard closes during editing.
                    if (mVisible) {
                        // keyboard hidden
                        Kernel.onNativeKeyboardFocusLost();
                    }
                }
            }
        });
    }

    public static void initialize() {
        mTextEdit = null;
    }

    public synchronized void showTextInput(int x, int y, int w, int h) {
        mVisible = true;
        mActivity.runOnUiThread(new ShowTextInputTask(x, y, w, h));
    }

    public synchronized void hideTextInput() {
        mVisible = false;

        // Before the first show there is no editor to hide.
        if (mTextEdit == null)
            return;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(mVisible) return;
                mTextEdit.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(), 0);
            }
        });
    }

    public synchronized boolean isVisible() {
        return mVisible;
    }


    class ShowTextInputTask implements Runnable {

        static final int HEIGHT_PADDING = 15;
        public int x, y, w, h;

        public ShowTextInputTask(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        @Override
        public void run() {
            if (!isVisible())
                return;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.w,
                    this.h + HEIGHT_PADDING, Gravity.TOP | Gravity.LEFT);

            params.leftMargin = this.x;
            params.topMargin = this.y;

            if (mTextEdit == null) {
                mTextEdit = new DummyEdit(TextInput.this.mActivity);

                View view = mActivity.findViewById(android.R.id.content);
                // Climbs to the topmost ancestor, the decor view, so the editor sits above the
                // content view.
                while (view.getParent() instanceof ViewGroup){
                    view = (ViewGroup)view.getParent();
                }
                ViewGroup decor=(view instanceof ViewGroup)?(ViewGroup)view:null; ;
                if (decor != null) {
                    decor.addView(mTextEdit, params);
                }
            }
            else {
                mTextEdit.setLayoutParams(params);
            }

            mTextEdit.setVisibility(View.VISIBLE);
            // Focus is requested before showSoftInput because the keyboard attaches to the focused
            // view.
            mTextEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager)
                    mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.showSoftInput(mTextEdit, 0);
        }
    }
}
