package com.dravaren.spark.kernel;

/**
 * Checked exception with the standard message and cause constructors.
 */
public class ANRException extends Exception {
    public ANRException() {
    }

    public ANRException(String s) {
        super(s);
    }

    public ANRException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
