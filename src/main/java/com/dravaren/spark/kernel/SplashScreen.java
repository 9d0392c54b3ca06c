/*
 * Shows a full-screen popup holding the splash layout over an activity, and removes it on request.
 * Both calls may come from any thread. Each records the wanted state in m_Show under m_Sync and
 * posts work to the UI thread, where the task acts only if the state still matches, so the last
 * call wins. Once the popup is shown, both ImageView matrices are recomputed on every layout
 * change. The foreground is fitted to the view height and centred, and the background is magnified
 * from a tiny region of its image.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class SplashScreen {

    private PopupWindow m_PopupWindow = null;

    private final Activity m_Activity;

    /**
     * Guards m_Show and m_PopupWindow between the calling thread and the UI thread tasks.
     */
    private Object m_Sync = new Object();

    private boolean m_Show = false;

    public SplashScreen(Activity activity) {
        m_Activity = activity;
    }

    public void showSplashScreen() {
        synchronized (m_Sync) {
            m_Show = true;

            m_Activity.findViewById(android.R.id.content).post(() -> {
                synchronized (m_Sync) {
                    // Skips when a remove came after this show or when a popup already exists, so
                    // repeated calls never stack popups.
                    if (m_Show == false || m_PopupWindow != null)
                        return;

                    LayoutInflater inflater = LayoutInflater.from(m_Activity);
                    View popupView = inflater.inflate(R.layout.splashscreen, null);

                    // The last argument makes the popup non-focusable, so focus stays with the
                    // activity window.
                    PopupWindow popupWindow = new PopupWindow(
                            popupView,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            false);

                    LinearLayout anchor = new LinearLayout(m_Activity);

                    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    marginParams.setMargins(0, 0, 0, 0);

                    // View sizes are zero until the first layout, so the matrices are recomputed
                    // each time the content is laid out again.
                    popupWindow.getContentView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        updateImageMatrices();
                    });

                    popupWindow.update();
                    popupWindow.setClippingEnabled(false);
                    setSystemUiVisibilityMode(popupWindow.getContentView().getRootView());
                    popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

                    m_PopupWindow = popupWindow;

                    updateImageMatrices();
                }
            });
        }
    }

    public void removeSplashScreen() {
        synchronized (m_Sync) {
            m_Show = false;

            m_Activity.runOnUiThread(() -> {
               synchronized (m_Sync) {
                   // Dismisses only if no show was requested after this remove.
                   if (m_Show == false && m_PopupWindow != null) {
                       m_PopupWindow.dismiss();
                       m_PopupWindow = null;
                   }
               }
            });
        }
    }

    private void updateImageMatrices(){

        updateImageMatrix();
        updateBackgroundImageMatrix();

    }

    // Scales an image to cover the screen. Assumes everything has the same center
    private void updateBackgroundImageMatrix(){

        ImageView splashView = m_PopupWindow.getContentView().findViewById(R.id.splashscreen_background);

        Drawable d = splashView.getDrawable();

        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();

        Matrix m = new Matrix();

        m.setScale(2*imageWidth, 2*imageHeight);

        splashView.setImageMatrix(m); // These matrix values are arbitrary scale values

        Matrix imageMatrix = splashView.getImageMatrix(); // get scales applied to splashView matrix.

        // setRectToRect replaces the whole matrix, so the setScale values above do not reach the
        // final transform. The source square, 0.0001 wide and inside the image's first pixel, is
        // stretched over the full view. In a 1080x1920 view that is a scale of 10,800,000 by
        // 19,200,000, so the background shows the colour at that spot.
        imageMatrix.setRectToRect(
            new RectF(.49990f, 0.49990f, 0.50000f, 0.50000f), // set everything in one pixel (assuming symmetrical)
            new RectF(0,0,splashView.getWidth(),splashView.getHeight()), // set unit rect to view rect
            Matrix.ScaleToFit.FILL // fill the whole area - totally normal would be CENTER
        );

        splashView.setImageMatrix(imageMatrix);
        splashView.setScaleType(ImageView.ScaleType.MATRIX); // now that matrix params are set, set the matrix transform mode
    }

    private void updateImageMatrix(){
        ImageView splashView = m_PopupWindow.getContentView().findViewById(R.id.splashscreen);
        Drawable d = splashView.getDrawable();

        int imageWidth = d.getIntrinsicWidth();
        int imageHeight = d.getIntrinsicHeight();

        int viewWidth = splashView.getWidth();
        int viewHeight = splashView.getHeight();

        Matrix m = new Matrix();

        // The scale comes from the height alone. A 400x200 image in a 1080x1920 view gets 9.6 and
        // becomes 3840x1920, so wide images overflow left and right while the height fits exactly.
        float scale = viewHeight / (float) (imageHeight);
        float scaleXY = scale * 1.0f;

        // Moving the image centre to the origin before scaling, then out to the view centre, makes
        // the scaling happen about the image centre.
        m.setTranslate(-imageWidth*0.5f, -imageHeight*0.5f);
        m.postScale(scaleXY, scaleXY);
        m.postTranslate( viewWidth*0.5f, viewHeight*0.5f);

        splashView.setImageMatrix(m);
    }

    private void setSystemUiVisibilityMode(View rootView) {
        if(rootView == null) return;
        int options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // Hides the status and navigation bars and lays content out beneath them. Sticky immersive
        // mode lets the bars reappear briefly on a swipe and then hide again.
        rootView.setSystemUiVisibility(options
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
