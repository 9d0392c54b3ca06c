/*
 * Stand-in for Google Play Games' Player (com.google.android.gms.games): the signed-in account's
 * player.
 */
package com.google.android.gms.games;

public class Player {
    private final String m_AccountName;

    Player(String accountName) {
        m_AccountName = accountName;
    }

    public String getPlayerId() {
        return "player:" + m_AccountName;
    }

    /* The account name up to its '@'. */
    public String getDisplayName() {
        int at = m_AccountName.indexOf('@');
        return at >= 0 ? m_AccountName.substring(0, at) : m_AccountName;
    }
}
