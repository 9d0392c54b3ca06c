/*
 * Stand-in for Google Play Games' Achievement (com.google.android.gms.games.achievement): one
 * achievement of the in-memory games service, with the player's progress.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String m_Id;
    private final int m_Type;
    private final int m_TotalSteps;
    int m_CurrentSteps = 0;
    int m_State;

    /* totalSteps counts only for TYPE_INCREMENTAL. */
    public Achievement(String id, int type, int totalSteps, int state) {
        m_Id = id;
        m_Type = type;
        m_TotalSteps = totalSteps;
        m_State = state;
    }

    public String getAchievementId() {
        return m_Id;
    }

    public int getType() {
        return m_Type;
    }

    public int getTotalSteps() {
        return m_TotalSteps;
    }

    public int getCurrentSteps() {
        return m_CurrentSteps;
    }

    public int getState() {
        return m_State;
    }
}
