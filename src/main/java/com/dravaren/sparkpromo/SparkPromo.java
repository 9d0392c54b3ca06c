/*
 * Connects an Activity to its promotional services. The host forwards its lifecycle callbacks to
 * this object, which passes them to an EventDispatcher of modules and to store and push listeners
 * that are loaded by class name at run time. Each of the Google Play store, Amazon store and push
 * listeners is optional. If its class can't be loaded, lacks the expected public constructor, or
 * isn't of the listener type, its field stays null and every forwarding call skips it. The newest
 * instance is reachable through the static getInstance until destroy clears it.
 */
package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.modules.EventDispatcher;
import com.dravaren.sparkpromo.modules.IModule;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class SparkPromo {

    private final String TAG = "SparkPromo";
    private final int REQUEST_INVITE = 999;

    /**
     * Holds the most recently constructed instance; a later construction replaces it, and destroy
     * resets it to null even if a newer instance has since taken its place.
     */
    private static SparkPromo m_Instance = null;
    private final Activity m_Activity;
    private final EventDispatcher m_EventDispatcher;
    private IStoreEventListener m_GooglePlayStore = null;
    private IStoreEventListener m_AmazonStore = null;
    private IPushEventListener m_Push = null;

    public SparkPromo(Activity activity, Bundle savedInstanceState) {
        // Publishing the instance first lets code inside the reflective constructors below reach
        // it through getInstance, though fields assigned after this point are still null at that
        // time.
        m_Instance = this;
        m_Activity = activity;
        m_EventDispatcher = new EventDispatcher(spawnModules(activity));
        m_GooglePlayStore = trySpawnStore(activity, "com.dravaren.sparkpromo.google.store.GooglePlayStore");
        m_AmazonStore = trySpawnStore(activity, "com.dravaren.sparkpromo.amazon.AmazonStore");
        m_Push = trySpawnPush(activity, savedInstanceState, "com.dravaren.sparkpromo.amazon.push.Push");
        // Modules get onCreate only after all three listeners have been attempted, so the getters
        // already reflect which ones exist.
        m_EventDispatcher.onCreate(activity, savedInstanceState);
    }

    /**
     * Loads through the Activity's class loader and calls the public no-argument constructor; a
     * missing class, missing constructor or throwing constructor is printed and yields null, as
     * does an object that isn't an IModule.
     */
    private static IModule trySpawnModule(Activity activity, String className) {
        try {
            Class<?> moduleClass = activity.getClass().getClassLoader().loadClass(className);
            Constructor<?> constructor = moduleClass.getConstructor();
            Object module = constructor.newInstance();
            return (module instanceof IModule ? (IModule) module : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same pattern, but it uses this class's loader and a public constructor taking the Activity;
     * null means the store is absent.
     */
    private IStoreEventListener trySpawnStore(Activity activity, String className) {
        try {
            Class<?> moduleClass = this.getClass().getClassLoader().loadClass(className);
            Constructor<?> constructor = moduleClass.getConstructor(Activity.class);
            Object module = constructor.newInstance(activity);
            return (module instanceof IStoreEventListener ? (IStoreEventListener) module : null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Also passes the saved instance state, which Android gives as null on a first launch.
     */
    private IPushEventListener trySpawnPush(Activity activity, Bundle savedInstanceState, String className) {
        try {
            Class<?> moduleClass = this.getClass().getClassLoader().loadClass(className);
            Constructor<?> constructor = moduleClass.getConstructor(Activity.class, Bundle.class);
            Object module = constructor.newInstance(activity, savedInstanceState);
            return (module instanceof IPushEventListener ? (IPushEventListener) module : null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The list is turned into an array of its current size; with nothing added, the dispatcher
     * receives zero modules and its loops do nothing.
     */
    private static IModule[] spawnModules(Activity activity) {
        ArrayList<IModule> modules = new ArrayList<>();
        return modules.toArray(new IModule[0]);
    }

    /**
     * The stores are destroyed and dropped, then modules are torn down in reverse, then the
     * singleton is cleared, and push is destroyed last; the push field is not nulled, so getPush
     * still returns it afterwards.
     */
    public void destroy() {
        if (m_GooglePlayStore != null) m_GooglePlayStore.destroy();
        if (m_AmazonStore != null) m_AmazonStore.destroy();
        m_GooglePlayStore = null;
        m_AmazonStore = null;
        m_EventDispatcher.onDestroy();
        m_Instance = null;
        if (m_Push != null) m_Push.destroy();
    }

    public static SparkPromo getInstance() {
        return m_Instance;
    }

    public void onSaveInstanceState(Bundle outState) {
        m_EventDispatcher.onSaveInstanceState(outState);
    }

    /**
     * The dispatcher's boolean result is ignored, so both stores see every result even when a
     * module has already claimed the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_EventDispatcher.onActivityResult(requestCode, resultCode, data);

        if (m_GooglePlayStore != null) m_GooglePlayStore.onActivityResult(requestCode, resultCode, data);
        if (m_AmazonStore != null) m_AmazonStore.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        m_EventDispatcher.onNewIntent(intent);
    }

    public void start() {
        m_EventDispatcher.onStart();
    }

    public void stop() {
        m_EventDispatcher.onStop();
    }

    /**
     * Only the push listener and the Google Play store receive pause and resume; the Amazon store
     * gets neither.
     */
    public void pause() {
        m_EventDispatcher.onPause();

        if (m_Push != null) m_Push.pause();
        if (m_GooglePlayStore != null) m_GooglePlayStore.pause();
    }

    public void resume() {
        m_EventDispatcher.onResume();

        if (m_Push != null) m_Push.resume();
        if (m_GooglePlayStore != null) m_GooglePlayStore.resume();
    }

    public void restart() {
        m_EventDispatcher.onRestart();
    }

    public Activity getActivity() {
        return m_Activity;
    }

    public IStoreEventListener getGooglePlayStore() {
        return m_GooglePlayStore;
    }

    public IStoreEventListener getAmazonStore() {
        return m_AmazonStore;
    }

    public IPushEventListener getPush() {
        return m_Push;
    }
}
