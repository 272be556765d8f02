/*
 * Stand-in for the game's weapon effect hook: called every frame with the weapon. Not the game's
 * code.
 */
package com.fs.starfarer.api.combat;

public interface EveryFrameWeaponEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon);
}
