/*
 * Stand-in for Google Play Games' AchievementBuffer (com.google.android.gms.games.achievement): the
 * achievements a load answered, copied as they stood then, so later updates do not change them.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> m_Achievements = new ArrayList<Achievement>();

    AchievementBuffer(List<Achievement> achievements) {
        for (Achievement achievement : achievements) {
            Achievement copy = new Achievement(achievement.getAchievementId(), achievement.getType(),
                    achievement.getTotalSteps(), achievement.getState());
            copy.m_CurrentSteps = achievement.getCurrentSteps();
            m_Achievements.add(copy);
        }
    }

    public int getCount() {
        return m_Achievements.size();
    }

    public Achievement get(int position) {
        return m_Achievements.get(position);
    }
}
