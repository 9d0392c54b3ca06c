package com.dravaren.sparkpromo;

/**
 * A push component that SparkPromo loads by name and forwards activity events to.
 */
public interface IPushEventListener {

    void destroy();

    /**
     * Follows the activity's pause; resume follows its resume.
     */
    void pause();

    void resume();
}
