/*
 * Stand-in for the game's ship-wide AI flags: the system AIs keep it and read nothing from it.
 * Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class ShipwideAIFlags {
}
