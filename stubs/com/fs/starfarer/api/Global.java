/*
 * Stand-in for the game's Global: the engine of the battle in progress, the settings, the sound
 * player and the game's loggers. Not the game's code.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.apache.log4j.Logger;

public class Global {

    private static CombatEngineAPI combatEngine;
    private static final SettingsAPI SETTINGS = new SettingsAPI();
    private static final SoundPlayerAPI SOUND_PLAYER = new SoundPlayerAPI();

    /** Called by each new engine: the newest battle is the one in progress. */
    public static void setCombatEngine(CombatEngineAPI engine) {
        combatEngine = engine;
    }

    public static CombatEngineAPI getCombatEngine() {
        return combatEngine;
    }

    public static SettingsAPI getSettings() {
        return SETTINGS;
    }

    public static SoundPlayerAPI getSoundPlayer() {
        return SOUND_PLAYER;
    }

    public static Logger getLogger(Class<?> forClass) {
        return Logger.getLogger(forClass);
    }
}
