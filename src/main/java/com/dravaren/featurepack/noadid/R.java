package com.dravaren.featurepack.noadid;

/* Wrapper class that suppresses warnings in generated files. */
@SuppressWarnings("all")
public final class R
{
    private R()
    {
        // empty
    }
}
