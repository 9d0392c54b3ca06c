/*
 * Passes Activity lifecycle callbacks to a fixed array of modules, and is itself a module, so
 * dispatchers can nest. Most calls run in array order, while onStop, onDestroy and onResume run in
 * reverse. onActivityResult stops at the first module that handles the result, and findInstance
 * looks a module up by exact class through nested dispatchers, caching hits by class name.
 */
package com.dravaren.sparkpromo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.utilities.Reversed;

import java.util.HashMap;

public class EventDispatcher
  implements IModule
{
  /**
   * Entries are never removed, and misses are not stored, so a failed lookup repeats its full
   * search on every call.
   */
  private final HashMap<String, Object> m_InstanceMap = new HashMap();
  private final IModule[] m_Modules;

  public EventDispatcher(IModule[] modules)
  {
    // The array is kept as given; its order fixes the call order for every callback.
    this.m_Modules = modules;
  }

  public void onCreate(Activity activity, Bundle savedInstanceState)
  {
    for (IModule module : this.m_Modules)
      module.onCreate(activity, savedInstanceState);
  }

  public void onDestroy()
  {
    for (IModule module : Reversed.reversed(this.m_Modules))
    {
      module.onDestroy();
    }
  }

  public void onSaveInstanceState(Bundle outState)
  {
    for (IModule module : this.m_Modules)
      module.onSaveInstanceState(outState);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    for (IModule module : this.m_Modules)
    {
      // The first true wins: with modules A, B and C where B returns true, C never sees the result
      // and true is returned.
      if (module.onActivityResult(requestCode, resultCode, data)) {
        return true;
      }
    }

    return false;
  }

  public void onNewIntent(Intent intent) {
    for (IModule module : this.m_Modules)
      module.onNewIntent(intent);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    for (IModule module : this.m_Modules)
      module.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public void onStart()
  {
    for (IModule module : this.m_Modules)
      module.onStart();
  }

  public void onStop()
  {
    for (IModule module : Reversed.reversed(this.m_Modules))
    {
      module.onStop();
    }
  }

  public void onPause()
  {
    for (IModule listener : this.m_Modules)
      listener.onPause();
  }

  public void onResume()
  {
    // Resume runs in reverse, like stop and destroy, while pause runs forward.
    for (IModule listener : Reversed.reversed(this.m_Modules))
      listener.onResume();
  }

  public void onRestart()
  {
    for (IModule module : this.m_Modules)
      module.onRestart();
  }

  public Object findInstance(Class<?> clazz)
  {
    Object instance = this.m_InstanceMap.get(clazz.getName());
    if (instance != null)
    {
      return instance;
    }
    for (IModule module : this.m_Modules)
    {
      // Only the exact class matches, not subclasses or implemented interfaces.
      if (module.getClass().equals(clazz))
      {
        instance = module;
        break;
      }
      if ((module instanceof EventDispatcher))
      {
        // For modules [A, D] where D is a nested dispatcher holding B, findInstance(B.class) skips
        // A, descends into D, finds B and caches it under B's class name.
        instance = ((EventDispatcher)module).findInstance(clazz);

        if (instance != null) {
          break;
        }
      }
    }
    // Falls back to this dispatcher when asked for its own class and no module matched.
    if ((instance == null) && (getClass().equals(clazz)))
    {
      instance = this;
    }
    if (instance != null)
    {
      this.m_InstanceMap.put(clazz.getName(), instance);
    }

    return instance;
  }
}
