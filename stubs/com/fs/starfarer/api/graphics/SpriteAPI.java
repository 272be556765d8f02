/*
 * Stand-in for the game's sprite: it keeps the colour, size, alpha and texture window that
 * scripts set; rendering draws nothing. Not the game's code.
 */
package com.fs.starfarer.api.graphics;

import java.awt.Color;

public class SpriteAPI {

    private Color color = Color.WHITE;
    private float width, height, alphaMult = 1f;
    private float texX, texY, texWidth = 1f, texHeight = 1f;

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public void setSize(float width, float height) { this.width = width; this.height = height; }
    public void setAlphaMult(float alphaMult) { this.alphaMult = alphaMult; }
    public void setTexX(float texX) { this.texX = texX; }
    public void setTexY(float texY) { this.texY = texY; }
    public void setTexWidth(float texWidth) { this.texWidth = texWidth; }
    public void setTexHeight(float texHeight) { this.texHeight = texHeight; }

    /** Draws nothing: the stand-in has no renderer. */
    public void renderAtCenter(float x, float y) {
    }
}
