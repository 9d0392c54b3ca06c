/*
 * Stand-in for Google Play Games' Achievements API (com.google.android.gms.games.achievement): the
 * game's achievements kept in memory (a test adds them), updated by steps and unlocks; an unknown
 * id answers STATUS_ACHIEVEMENT_UNKNOWN.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public static class UpdateAchievementResult extends Result.Status {
        UpdateAchievementResult(int statusCode) {
            super(statusCode);
        }
    }

    public static class LoadAchievementsResult extends Result.Status {
        private final AchievementBuffer m_Achievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            super(GamesStatusCodes.STATUS_OK);
            m_Achievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return m_Achievements;
        }
    }

    private final LinkedHashMap<String, Achievement> m_Achievements = new LinkedHashMap<String, Achievement>();

    /* The stand-in's own: the game's achievements are defined here. */
    public synchronized void add(Achievement achievement) {
        m_Achievements.put(achievement.getAchievementId(), achievement);
    }

    /**
     * The client and forceReload are ignored, and the client need not be connected, unlike the
     * library; every load copies the in-memory achievements in the order they were first added.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(
                new AchievementBuffer(new ArrayList<Achievement>(m_Achievements.values()))));
    }

    /* Steps only grow and stop at the total, which unlocks the achievement. */
    public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = m_Achievements.get(id);
        int statusCode = GamesStatusCodes.STATUS_OK;
        if (achievement == null) {
            statusCode = GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        else if (achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            statusCode = GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        }
        else {
            achievement.m_CurrentSteps = Math.min(Math.max(achievement.m_CurrentSteps, numSteps), achievement.getTotalSteps());
            if (achievement.m_CurrentSteps == achievement.getTotalSteps())
                achievement.m_State = Achievement.STATE_UNLOCKED;
        }
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(statusCode));
    }

    public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        Achievement achievement = m_Achievements.get(id);
        if (achievement != null)
            achievement.m_State = Achievement.STATE_UNLOCKED;
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(
                achievement != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }
}
