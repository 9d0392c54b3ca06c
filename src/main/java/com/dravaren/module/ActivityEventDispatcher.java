package com.dravaren.module;

import com.dravaren.sparkpromo.modules.EventDispatcher;
import com.dravaren.sparkpromo.modules.IModule;

/**
 * The activity's dispatcher: creates each module from its class name and dispatches to them in
 * EventDispatcher's order.
 */
public class ActivityEventDispatcher extends EventDispatcher
{
    public ActivityEventDispatcher(final String[] moduleClassNames)
    {
        // The modules are built before EventDispatcher's constructor runs, since super must be the
        // first call.
        super(createModules(moduleClassNames));
    }

    /* Creates each module with its public no-argument constructor. */
    private static IModule[] createModules(final String[] moduleClassNames)
    {
        final IModule[] modules = new IModule[moduleClassNames.length];
        for (int i = 0; i < moduleClassNames.length; ++i)
        {
            try
            {
                // A class that isn't an IModule fails the cast; like a missing class or
                // constructor, that is wrapped below.
                modules[i] = (IModule) Class.forName(moduleClassNames[i]).getConstructor().newInstance();
            }
            catch (Exception e)
            {
                // One failure aborts construction; modules already created get no callbacks.
                throw new RuntimeException("Cannot create module " + moduleClassNames[i], e);
            }
        }
        return modules;
    }
}
