/*
 * Checked exception whose three constructors pass their optional message and cause straight to
 * Exception.
 */
package com.dravaren.spark.kernel;

public class ANRException extends Exception {
    public ANRException() {
    }

    public ANRException(String message) {
        super(message);
    }

    public ANRException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
