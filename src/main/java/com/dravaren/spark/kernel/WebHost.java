/*
 * Shows a WebView in a title-less, non-cancelable dialog over the activity and lets native code
 * drive it. Every public operation except isVisible and isLoading wraps its work in a Runnable and
 * posts it with runOnUiThread. Off the UI thread, the caller then waits on that Runnable until it
 * calls notify, so it returns only after the work is done. The WebViewClient asks native
 * shouldLoadUrl before each navigation and reports load start, finish and error to native code,
 * but only for URLs under m_RootUrl, updating m_IsLoading as it goes. The constructor creates the
 * dialog and WebView, and dismiss discards them.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebHost  {

    private final Activity m_Activity;

    /**
     * Created on the UI thread by the constructor and set to null by dismiss; the other operations
     * use it on the UI thread.
     */
    private WebView m_WebView;

    /**
     * Written on the UI thread by the client callbacks and read by isLoading from any thread. It
     * is true between a start and a finish or error under the root URL.
     */
    private boolean m_IsLoading;

    private boolean m_IsVisible;

    /**
     * Prefix that decides which pages trigger the native load callbacks. The empty value set by
     * the constructor and by loadHtmlString matches every URL.
     */
    private String m_RootUrl;

    private Dialog m_Dialog;


    public WebHost(Activity activity) {
        m_Activity = activity;

        m_IsLoading = false;
        m_IsVisible = true;
        m_RootUrl = "";
        m_Dialog = null;

        WebViewClient client = new WebViewClient()  {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Native code answers whether to load. WebView loads the page itself when this
                // returns false, hence the negation.
                return !shouldLoadUrl(WebHost.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Only navigations whose URL starts with the root report a start; pages elsewhere
                // load without native notice.
                if (url.startsWith(m_RootUrl)) {
                    // Start Load
                    m_IsLoading = true;

                    onLoadStart(WebHost.this);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (url.startsWith(m_RootUrl)) {
                    // Finish Load
                    m_IsLoading = false;

                    onLoadFinish(WebHost.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (failingUrl.startsWith(m_RootUrl)) {
                    // Error
                    m_IsLoading = false;

                    onLoadError(WebHost.this, description);
                }
            }
        };

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // The WebView and Dialog are built inside the runnable so that they are created on
                // the UI thread.
                m_WebView = new WebView(m_Activity);
                m_WebView.setWebViewClient(client);

                m_Dialog = new Dialog(m_Activity, R.style.WebHost);
                m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                m_Dialog.setContentView(m_WebView);
                // The back key cannot close the dialog; only dismiss removes it, and
                // setVisible(false) hides it.
                m_Dialog.setCancelable(false);
                m_Dialog.show();

                // The runnable is both the task and the lock, so this wakes the constructor thread
                // waiting on its monitor.
                synchronized (this) {
                    notify();
                }
            }
        };

        // The lock is taken before posting, so the notify cannot happen before wait begins. On
        // the UI thread runOnUiThread has already run r, so there is nothing to wait for.
        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public void dismiss() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // A second call finds the dialog and the WebView already gone.
                if (m_Dialog != null) {
                    m_Dialog.dismiss();
                    m_Dialog = null;

                    // Loading is stopped and memory released before the reference is dropped.
                    m_WebView.stopLoading();
                    m_WebView.freeMemory();
                    m_WebView = null;
                }

                synchronized (this) {
                    notify();
                }
            }
        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public void loadUrl(String url) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                // Parsing and printing the URI gives the string form that is stored as the root
                // and loaded, so the start, finish and error checks compare against this form.
                final String normalisedUrl = uri.toString();

                // The previous load is stopped before the root changes.
                m_WebView.stopLoading();
                m_RootUrl = normalisedUrl;
                m_WebView.loadUrl(m_RootUrl);

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public void loadHtmlString(String html, String url) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                m_WebView.stopLoading();

                // Clearing the root makes every following page, including this HTML, report to
                // native code.
                m_RootUrl = "";

                // Without a URL the HTML loads with no base. With one, that URL becomes the base
                // for relative links.
                if (url == null)
                    m_WebView.loadData(html, "text/html", null);
                else
                    m_WebView.loadDataWithBaseURL(url, html, "text/html", null, null);

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public boolean isVisible() {
        return m_IsVisible;
    }

    public void setVisible(boolean value) {
        // Stored before the UI thread applies the change, so isVisible reports the requested state
        // even while the change is pending.
        m_IsVisible = value;

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // hide keeps the dialog and its WebView alive, so showing again restores the same
                // page.
                if (value)
                    m_Dialog.show();
                else
                    m_Dialog.hide();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public boolean isLoading() {
        return m_IsLoading;
    }

    public void stop() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                m_WebView.stopLoading();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public void reload() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                m_WebView.reload();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public boolean canGoBack() {
        // The runnable writes the answer into this holder and the caller reads it after the wait;
        // the shared monitor makes the write visible. On the UI thread, run has already executed
        // before the read.
        final ValueHolder<Boolean> v = new ValueHolder<>();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                v.value = m_WebView.canGoBack();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }

        // Unboxes the Boolean set by the runnable.
        return v.value;
    }

    public boolean canGoForward() {
        final ValueHolder<Boolean> v = new ValueHolder<>();

        Runnable r = new Runnable() {

            @Override
            public void run() {
                v.value = m_WebView.canGoForward();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }

        return v.value;
    }

    public void goBack() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                m_WebView.goBack();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    public void goForward() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                m_WebView.goForward();

                synchronized (this) {
                    notify();
                }
            }

        };

        synchronized (r) {
            m_Activity.runOnUiThread(r);
            try {
                if (Looper.myLooper() != Looper.getMainLooper())
                    r.wait();
            } catch (final InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Each native callback receives this host explicitly as its first argument.
     */
    private native boolean shouldLoadUrl(WebHost webHost, String url);

    private native void onLoadStart(WebHost webHost);

    private native void onLoadFinish(WebHost webHost);

    private native void onLoadError(WebHost webHost, String description);


    /**
     * Mutable box that lets an anonymous runnable hand a value back through a final local.
     */
    private static class ValueHolder<T> {

        T value;

    }
}
