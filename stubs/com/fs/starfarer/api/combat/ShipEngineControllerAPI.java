/*
 * Stand-in for the game's engine controller: it keeps the last colour shift and flame extension
 * asked for by each source. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ShipEngineControllerAPI {

    private final Map<Object, Color> colorShifts = new HashMap<>();
    private final Map<Object, Float> flameExtensions = new HashMap<>();

    public void fadeToOtherColor(Object key, Color color, Color contrailColor, float effectLevel, float maxBlend) {
        colorShifts.put(key, color);
    }

    public void extendFlame(Object key, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction) {
        flameExtensions.put(key, extendLengthFraction);
    }

    public Map<Object, Float> getFlameExtensions() { return flameExtensions; }
}
