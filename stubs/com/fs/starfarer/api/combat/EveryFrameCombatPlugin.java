/*
 * Stand-in for the game's battle-wide plugin: init when added to the engine, then advance every
 * frame, with input and render hooks. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public interface EveryFrameCombatPlugin {
    void init(CombatEngineAPI engine);

    void advance(float amount, List<InputEventAPI> events);

    void processInputPreCoreControls(float amount, List<InputEventAPI> events);

    void renderInWorldCoords(ViewportAPI viewport);

    void renderInUICoords(ViewportAPI viewport);
}
