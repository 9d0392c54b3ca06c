package com.dravaren.persiannights2.gp.free;

/*
 * The build configuration definition.
 */
public final class BuildConfig
{
    /* The engine's native libraries in load order; the last one is the manifest's android.app.lib_name. */
    public static final String[] NATIVE_LIBRARIES = { "c++_shared", "spark" };

    /* The modules' class names in dispatch order. */
    public static final String[] MODULES = {
        "com.dravaren.spark.kernel.Kernel",
        "com.dravaren.featurepack.google.GooglePlay",
        "com.dravaren.featurepack.google.account.GoogleAccount",
        "com.dravaren.featurepack.noadid.NoAdId",
        "com.dravaren.featurepack.sparkpromo.SparkPromo"
    };

    private BuildConfig()
    {
    }
}
