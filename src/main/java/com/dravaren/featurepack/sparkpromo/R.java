package com.dravaren.featurepack.sparkpromo;

/* Wrapper class that suppresses warnings in generated files. */
@SuppressWarnings("all")
public final class R
{
    private R()
    {
        // empty
    }

    public static final class xml
    {
        public static int network_security_config = 0x7f0e0002;

        private xml()
        {
            // empty
        }
    }
}
