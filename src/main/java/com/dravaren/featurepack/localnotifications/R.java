package com.dravaren.featurepack.localnotifications;

/* Wrapper class that suppresses warnings in generated files. */
@SuppressWarnings("all")
public final class R
{
    private R()
    {
        // empty
    }

    public static final class mipmap
    {
        public static int icon = 0x7f090000;
        public static int notif_icon = 0x7f090003;

        private mipmap()
        {
            // empty
        }
    }
}
