/*
 * Plugs com.dravaren.sparkpromo.SparkPromo into the ActivityModule lifecycle. It creates the
 * instance in onCreate, forwards each later callback to it, and destroys it in onDestroy. The base
 * method runs first, then the instance. The exception is onActivityResult, where the instance runs
 * first and the base's result is returned.
 */
package com.dravaren.featurepack.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.module.ActivityModule;

public class SparkPromo extends ActivityModule
{
    /**
     * Set by onCreate and cleared by onDestroy; every other callback expects it to be non-null, so
     * onCreate must come first.
     */
    com.dravaren.sparkpromo.SparkPromo m_Instance = null;

    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState)
    {
        super.onCreate(activity, savedInstanceState);

        m_Instance = new com.dravaren.sparkpromo.SparkPromo(activity, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        m_Instance.destroy();
        // Cleared so the destroyed instance can be collected; any callback after this would find
        // it null.
        m_Instance = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        m_Instance.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onActivityResult(final int request, final int result, final Intent data)
    {
        m_Instance.onActivityResult(request, result, data);
        // The boolean comes only from the base implementation; the instance's handling does not
        // change it.
        return super.onActivityResult(request, result, data);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        m_Instance.start();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        m_Instance.stop();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        m_Instance.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        m_Instance.resume();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        m_Instance.restart();
    }
}
