/*
 * Stand-in for the game's ship commands. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public enum ShipCommand {
    USE_SYSTEM
}
