/*
 * Stand-in for the game's viewport, handed to the render hooks. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class ViewportAPI {
}
