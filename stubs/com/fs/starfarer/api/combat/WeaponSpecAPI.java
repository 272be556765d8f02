/*
 * Stand-in for the game's weapon spec: its glow colour. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.awt.Color;

public class WeaponSpecAPI {

    private Color glowColor;

    public Color getGlowColor() { return glowColor; }
    public void setGlowColor(Color glowColor) { this.glowColor = glowColor; }
}
