/*
 * Stand-in for Google Play Games' GamesClient (com.google.android.gms.games): keeps the view the
 * games popups would be shown over.
 */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View m_ViewForPopups = null;

    public void setViewForPopups(View view) {
        m_ViewForPopups = view;
    }
}
