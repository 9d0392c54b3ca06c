/*
 * Stand-in for Google Play Games' AchievementBuffer (com.google.android.gms.games.achievement): the
 * achievements a load answered.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> m_Achievements;

    AchievementBuffer(List<Achievement> achievements) {
        m_Achievements = new ArrayList<Achievement>(achievements);
    }

    public int getCount() {
        return m_Achievements.size();
    }

    public Achievement get(int position) {
        return m_Achievements.get(position);
    }
}
