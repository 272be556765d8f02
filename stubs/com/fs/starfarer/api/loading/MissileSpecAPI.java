/*
 * Stand-in for the game's missile spec: its explosion colour. Not the game's code.
 */
package com.fs.starfarer.api.loading;

import java.awt.Color;

public class MissileSpecAPI {

    private final Color explosionColor;

    public MissileSpecAPI(Color explosionColor) {
        this.explosionColor = explosionColor;
    }

    public Color getExplosionColor() { return explosionColor; }
}
