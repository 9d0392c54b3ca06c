package com.dravaren.persiannights2.gp.free;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dravaren.axinput.AndroidXInput;
import com.dravaren.module.ActivityEventDispatcher;

/*
 * The main activity definition.
 */
public class PersianNights2Activity extends NativeActivity
{
    /**
     * Hosts the native game and forwards lifecycle, result and input events to the registered
     * modules.
     */
    private static String TAG = "PersianNights2Activity";

    // Module Loading ========================================

    /* Load the native libraries on class initialization. */
    static
    {
        // The libraries load once, when the class is initialised, so native code is present before
        // NativeActivity starts.
        Log.d(TAG, "Loading Spark CE libraries...");

        /* Load the native libraries. */
        for (String name : BuildConfig.NATIVE_LIBRARIES)
        {
            Log.d(TAG, name);
            // Libraries load in the order listed in NATIVE_LIBRARIES, so a library must come after
            // those it depends on.
            System.loadLibrary(name);
        }

        Log.d(TAG, "Spark CE libraries loaded.");
    }

    // Module Interface =========================

    /* Event dispatcher used to forward the Java function calls to the registered modules */
    private final ActivityEventDispatcher m_Dispatcher = new ActivityEventDispatcher(BuildConfig.MODULES);

    // Activity Interface ========================================

    /* Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        /* Call the base implementation. */
        super.onCreate(savedInstanceState);

        /* Configure the activity and modules for work. */
        m_Dispatcher.onCreate(this, savedInstanceState);
    }

    /* Called when the activity is destroyed. */
    @Override
    protected void onDestroy()
    {
        /* Clean up the modules. */
        m_Dispatcher.onDestroy();

        /* Call the base implementation. */
        super.onDestroy();
    }

    /* Called to save the instance's state. */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        /* Let the modules save their state. */
        m_Dispatcher.onSaveInstanceState(outState);

        /* Call the base implementation. */
        super.onSaveInstanceState(outState);
    }

    /* Called when the result of another activity is received. */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        /* Let the modules process the activity result. */
        m_Dispatcher.onActivityResult(requestCode, resultCode, data);

        /* Call the base implementation. */
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Called when a new intent is delivered to the activity. */
    @Override
    public void onNewIntent(final Intent intent)
    {
        /* Let the modules process the new intent. */
        m_Dispatcher.onNewIntent(intent);

        /* Call the base implementation. */
        super.onNewIntent(intent);
    }

    /* Called to report the result of a permission request. */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        /* Let the modules process the permissions result. */
        m_Dispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* Called when the activity is started. */
    @Override
    protected void onStart()
    {
        /* Call the base implementation. */
        super.onStart();

        /* Inform the modules about this event. */
        m_Dispatcher.onStart();
    }

    /* Called when the activity is stopped. */
    @Override
    protected void onStop()
    {
        /* Call the base implementation. */
        super.onStop();

        /* Inform the modules about this event. */
        m_Dispatcher.onStop();
    }

    /* Called when the activity is paused. */
    @Override
    protected void onPause()
    {
        /* Call the base implementation. */
        super.onPause();

        /* Inform the modules about this event. */
        m_Dispatcher.onPause();
    }

    /* Called when the activity is resumed. */
    @Override
    protected void onResume()
    {
        /* Call the base implementation. */
        super.onResume();

        /* Inform the modules about this event. */
        m_Dispatcher.onResume();
    }

    /* Called when the activity is restarted. */
    @Override
    protected void onRestart()
    {
        /* Call the base implementation. */
        super.onRestart();

        /* Inform the modules about this event. */
        m_Dispatcher.onRestart();
    }

    /* Retrieves the instance of the specified module. */
    public Object findModuleInstance(final Class module)
    {
        // Lets native or module code reach another module's instance by its class.
        return m_Dispatcher.findInstance(module);
    }

    /* Disable Back button */
    @Override
    public void onBackPressed()
    {
    }

    // External Input Handling ========================================

    /* Processes the dispatched motion event. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        // External controller input is offered first; only unhandled events reach the native
        // activity.
        if (AndroidXInput.dispatchGenericMotionEvent(ev))
            return true;

        return super.dispatchGenericMotionEvent(ev);
    }

    /* Processes the dispatched key event. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Key events follow the same order: AndroidXInput first, then the base class.
        if (AndroidXInput.dispatchKeyEvent(event))
            return true;

        return super.dispatchKeyEvent(event);
    }
}
