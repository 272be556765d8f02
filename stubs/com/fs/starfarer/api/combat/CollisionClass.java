/*
 * Stand-in for the game's collision classes. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public enum CollisionClass {
    NONE, PROJECTILE_FF, PROJECTILE_FIGHTER
}
