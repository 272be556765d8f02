/*
 * Stand-in for the game's beam effect hook: called every frame while the beam exists. Not the
 * game's code.
 */
package com.fs.starfarer.api.combat;

public interface BeamEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, BeamAPI beam);
}
