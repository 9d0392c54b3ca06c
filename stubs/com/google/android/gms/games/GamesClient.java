/*
 * Stand-in for Google Play Games' GamesClient (com.google.android.gms.games): the stand-in shows
 * no games popups, so the view they would be shown over is not kept.
 */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    public void setViewForPopups(View view) {
    }
}
