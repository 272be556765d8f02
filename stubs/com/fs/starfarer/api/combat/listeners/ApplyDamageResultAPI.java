/*
 * Stand-in for the game's damage result, handed to on-hit effects. Not the game's code.
 */
package com.fs.starfarer.api.combat.listeners;

public class ApplyDamageResultAPI {
}
