/*
 * Wraps a platform alert dialog whose button presses and dismissal are reported to native code.
 * The constructor only prepares a Runnable. show() posts that Runnable to the UI thread, where it
 * probes the button layout once per process, builds the dialog and shows it unless dismiss() has
 * already run. dismiss() sets a flag under the instance lock and, if a dialog exists, posts the
 * real dismissal. The listeners report the caller's button position, not the platform button
 * constant.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

public class AlertDialog {
    private final Activity m_Activity;
    private final Runnable m_Presenter;
    private boolean isDismissed = false;
    private android.app.AlertDialog m_Dialog = null;
    /**
     * These statics are shared by all instances and stay -1 until the first probe assigns them.
     */
    private static boolean isMessageBoxInitialized = false;
    private static int firstButtonIndex = -1;
    private static int secondButtonIndex = -1;
    private static int thirdButtonIndex = -1;

    /**
     * Declared native, so the click and dismiss reports leave Java here.
     */
    private native void notifyButtonPressed(AlertDialog dialog, int which);
    private native void notifyDismiss(AlertDialog dialog);

    /**
     * buttonOrder 1 or 2 picks an alternate slot mapping, and any other value keeps the default;
     * only buttons[0] to buttons[2] are used.
     */
    public AlertDialog(Activity activity, final String title, final String message, final int buttonOrder, final String[] buttons) {
        m_Activity = activity;
        m_Presenter = new Runnable() {
            @Override
            public void run() {
                initializeMessageBox(m_Activity);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(m_Activity);
                android.app.AlertDialog dialog = builder.create();
                if (title != null) {
                    dialog.setTitle(title);
                }
                if (message != null) {
                    dialog.setMessage(message);
                }
                if (buttons != null && buttons.length > 0) {
                    // Default mapping: three buttons go to positive, neutral and negative; two
                    // buttons go to [POSITIVE, NEGATIVE, -1], where -1 fills the unused slot.
                    int[] positiveButtons = { DialogInterface.BUTTON_POSITIVE, buttons.length > 2 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE, buttons.length > 2 ? DialogInterface.BUTTON_NEGATIVE : -1 };
                    // Uses the probed order; with two buttons this gives [first, third, -1], which
                    // after a swap becomes [NEGATIVE, POSITIVE, -1].
                    int[] negativeButtons = {firstButtonIndex, buttons.length > 2 ? secondButtonIndex : thirdButtonIndex, buttons.length > 2 ? thirdButtonIndex : -1};
                    // This is the mapping from the previous line in reverse order.
                    int[] neutralButtons = {thirdButtonIndex,  buttons.length > 2 ? secondButtonIndex : firstButtonIndex, buttons.length > 2 ? firstButtonIndex : -1 };
                    int[] buttonIndices = positiveButtons;
                    switch (buttonOrder) {
                        case 1:
                            buttonIndices = negativeButtons;
                            break;
                        case 2:
                            buttonIndices = neutralButtons;
                            break;

                    }
                    if (buttons.length > 0) {
                        // Each label gets a listener that carries its array position.
                        dialog.setButton(buttonIndices[0], buttons[0], createOnClickListener(0));
                    }
                    if (buttons.length > 1) {
                        dialog.setButton(buttonIndices[1], buttons[1], createOnClickListener(1));
                    }
                    if (buttons.length > 2) {
                        dialog.setButton(buttonIndices[2], buttons[2], createOnClickListener(2));
                    }
                }
                // This listener fires on every dismissal, including a button click and dismiss().
                dialog.setOnDismissListener(createOnDismissListener());
                dialog.setCanceledOnTouchOutside(false);
                // m_Dialog is assigned before the flag check, so a later dismiss() finds a dialog
                // to close.
                m_Dialog = dialog;
                // The instance lock orders this against dismiss(): if dismiss() ran first, the
                // built dialog is never shown.
                synchronized (AlertDialog.this) {
                    if (!isDismissed) {
                        dialog.show();
                    }
                }
            }
        };
    }

    // Shows a probe dialog once to detect the platform's button layout order.
    private void initializeMessageBox(final Activity activity) {
        // The probe runs only once per process, on the UI thread of the first instance shown.
        if (isMessageBoxInitialized) {
            return;
        }
        isMessageBoxInitialized = true;
        // The defaults assume on-screen order positive, neutral, negative.
        firstButtonIndex = DialogInterface.BUTTON_POSITIVE;
        secondButtonIndex = DialogInterface.BUTTON_NEUTRAL;
        thirdButtonIndex = DialogInterface.BUTTON_NEGATIVE;
        android.app.AlertDialog probeDialog = new android.app.AlertDialog.Builder(activity)
                .setTitle("title")
                .setMessage("message")
                .setPositiveButton("positive", null)
                .setNeutralButton("neutral", null)
                .setNegativeButton("negative", null)
                .create();
        probeDialog.setCanceledOnTouchOutside(false);
        probeDialog.show();
        // button1, button2 and button3 are the platform ids for the positive, negative and neutral
        // buttons.
        Button positiveButton = probeDialog.findViewById(android.R.id.button1);
        Button negativeButton = probeDialog.findViewById(android.R.id.button2);
        Button neutralButton = probeDialog.findViewById(android.R.id.button3);
        if (positiveButton != null && negativeButton != null && neutralButton != null) {
            // Locates whichever view shows the "positive" label; if neither of the first two does,
            // it falls back to the third view.
            Button pB = "positive".contentEquals(positiveButton.getText()) ? positiveButton : "positive".contentEquals(negativeButton.getText()) ? negativeButton : neutralButton;
            Button nB = "neutral".contentEquals(positiveButton.getText()) ? positiveButton : "neutral".contentEquals(negativeButton.getText()) ? negativeButton : neutralButton;
            LinearLayout linearLayout = (LinearLayout) positiveButton.getParent();
            // If positive sits after neutral, first and third swap. For example, on-screen order
            // negative, neutral, positive gives first=NEGATIVE and third=POSITIVE.
            if (linearLayout != null && linearLayout.indexOfChild(pB) > linearLayout.indexOfChild(nB)) {
                int previousFirst = firstButtonIndex;
                firstButtonIndex = thirdButtonIndex;
                thirdButtonIndex = previousFirst;
            }
        }
        // The probe exists only to read the layout, so it is closed right away.
        probeDialog.dismiss();
    }

    public void show() {
        synchronized (this) {
            // Once dismiss() has run, show() does nothing.
            if (isDismissed) {
                return;
            }
            m_Activity.runOnUiThread(m_Presenter);
        }
    }

    public void dismiss() {
        synchronized (this) {
            // The flag is set before anything is posted, so a presenter that is still pending sees
            // it and skips show().
            isDismissed = true;
            // If the dialog is not built yet, nothing is posted; the presenter's flag check keeps
            // that dialog hidden.
            if (m_Dialog != null) {
                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A second dismiss() may have posted this again before the first ran.
                        if (m_Dialog != null) {
                            m_Dialog.dismiss();
                            m_Dialog = null;
                        }
                    }
                });
            }
        }
    }

    private DialogInterface.OnClickListener createOnClickListener(final int index) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This reports index, the position in the caller's buttons array, and ignores the
                // platform's which value.
                notifyButtonPressed(AlertDialog.this, index);
            }
        };
    }

    private DialogInterface.OnDismissListener createOnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyDismiss(AlertDialog.this);
            }
        };
    }
}
