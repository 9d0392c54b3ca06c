package com.dravaren.sparkpromo;

import android.content.Intent;

/**
 * A store component that SparkPromo loads by name and forwards activity events to.
 */
public interface IStoreEventListener {

    void destroy();

    /**
     * Returns nothing, so unlike IModule it cannot mark a result handled.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void pause();

    void resume();
}
