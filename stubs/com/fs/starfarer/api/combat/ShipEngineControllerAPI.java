/*
 * Stand-in for the game's engine controller: the stand-in draws no engines, so colour shifts and
 * flame extensions change nothing. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.awt.Color;

public class ShipEngineControllerAPI {

    public void fadeToOtherColor(Object key, Color color, Color contrailColor, float effectLevel, float maxBlend) {
    }

    public void extendFlame(Object key, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction) {
    }
}
