/*
 * Stand-in for the game's projectile spec: core and fringe colours and width. Not the game's
 * code.
 */
package com.fs.starfarer.api.loading;

import java.awt.Color;

public class ProjectileSpecAPI {

    private final Color coreColor, fringeColor;
    private final float width;

    public ProjectileSpecAPI(Color coreColor, Color fringeColor, float width) {
        this.coreColor = coreColor;
        this.fringeColor = fringeColor;
        this.width = width;
    }

    public Color getCoreColor() { return coreColor; }
    public Color getFringeColor() { return fringeColor; }
    public float getWidth() { return width; }
}
