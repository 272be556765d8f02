/*
 * Stand-in for the game's damage types. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public enum DamageType {
    KINETIC, HIGH_EXPLOSIVE, FRAGMENTATION, ENERGY
}
