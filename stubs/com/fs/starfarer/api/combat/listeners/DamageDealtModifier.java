/*
 * Stand-in for the game's damage-dealt listener: called for damage that its ship deals, before it
 * lands. Not the game's code.
 */
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;

import org.lwjgl.util.vector.Vector2f;

public interface DamageDealtModifier {
    String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit);
}
