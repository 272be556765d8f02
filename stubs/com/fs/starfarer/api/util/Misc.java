/*
 * Stand-in for the game's geometry and damage-text helpers. Not the game's code.
 */
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class Misc {

    public static final Color FLOATY_ARMOR_DAMAGE_COLOR = new Color(255, 255, 0);

    public static float getDistance(Vector2f from, Vector2f to) {
        return (float) Math.hypot(to.x - from.x, to.y - from.y);
    }

    /** Degrees in [0, 360) from one point to another, 0 along +x. */
    public static float getAngleInDegrees(Vector2f from, Vector2f to) {
        float angle = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        return angle < 0f ? angle + 360f : angle;
    }

    public static Vector2f getUnitVectorAtDegreeAngle(float degrees) {
        double rad = Math.toRadians(degrees);
        return new Vector2f((float) Math.cos(rad), (float) Math.sin(rad));
    }

    /** Damage numbers show for hits that the player's side deals or takes. */
    public static boolean shouldShowDamageFloaty(ShipAPI source, ShipAPI target) {
        return (source != null && source.getOwner() == 0) || (target != null && target.getOwner() == 0);
    }
}
