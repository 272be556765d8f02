/*
 * Stand-in for the game's sound player: plays nothing, and records each request as a "sound"
 * entry of the engine of the battle in progress. Not the game's code.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.lwjgl.util.vector.Vector2f;

public class SoundPlayerAPI {

    public void playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null) engine.record(new CombatEngineAPI.Entry("sound", null, loc, null, null, pitch, volume, 0f, null, null, id));
    }
}
