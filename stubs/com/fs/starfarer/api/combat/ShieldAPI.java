/*
 * Stand-in for the game's shield: a circle of some radius around its ship, raised or lowered,
 * covering an arc around its facing. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

public class ShieldAPI {

    private final CombatEntityAPI owner;
    private float radius, facing, activeArc;
    private boolean on = true;

    public ShieldAPI(CombatEntityAPI owner, float radius, float facing, float activeArc) {
        this.owner = owner;
        this.radius = radius;
        this.facing = facing;
        this.activeArc = activeArc;
    }

    public Vector2f getLocation() { return owner.getLocation(); }
    public float getRadius() { return radius; }
    public float getFacing() { return facing; }
    public float getActiveArc() { return activeArc; }
    public boolean isOn() { return on; }
    public void toggleOff() { on = false; }

    /** True when the shield is on and the point lies within half the arc of its facing. */
    public boolean isWithinArc(Vector2f point) {
        if (!on) return false;
        float angle = Misc.getAngleInDegrees(getLocation(), point);
        float diff = Math.abs(((angle - facing) % 360f + 540f) % 360f - 180f);
        return diff <= activeArc / 2f;
    }
}
