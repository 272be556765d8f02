/*
 * Stand-in for the game's combat entity: anything with a location, velocity, collision radius,
 * mass, owner and perhaps a shield. The game's part sets these through the constructor and
 * setters. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public class CombatEntityAPI {

    private final Vector2f location;
    private final Vector2f velocity = new Vector2f();
    private float collisionRadius;
    private float mass;
    private int owner;
    private ShieldAPI shield;

    public CombatEntityAPI(Vector2f location, float collisionRadius) {
        this.location = new Vector2f(location);
        this.collisionRadius = collisionRadius;
    }

    public Vector2f getLocation() { return location; }
    public Vector2f getVelocity() { return velocity; }
    public float getCollisionRadius() { return collisionRadius; }
    public float getMass() { return mass; }
    public void setMass(float mass) { this.mass = mass; }
    public int getOwner() { return owner; }
    public void setOwner(int owner) { this.owner = owner; }
    public ShieldAPI getShield() { return shield; }
    public void setShield(ShieldAPI shield) { this.shield = shield; }
}
