/*
 * Gives every IModule call an empty body, so a module can extend this class and override only the
 * lifecycle calls it needs; until it does, each call has no effect.
 */
package com.dravaren.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.modules.IModule;

/**
 * The base of every module: each lifecycle call does nothing, and no activity result is handled.
 */
public class ActivityModule implements IModule
{
    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState)
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // False tells the dispatcher that this module did not handle the result.
        return false;
    }

    @Override
    public void onNewIntent(final Intent intent)
    {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onRestart()
    {
    }
}
