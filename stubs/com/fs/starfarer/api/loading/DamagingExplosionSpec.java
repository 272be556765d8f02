/*
 * Stand-in for the game's damaging explosion spec: it keeps what the engine records of it.
 * Not the game's code.
 */
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;

import java.awt.Color;

public class DamagingExplosionSpec {

    private final float radius, maxDamage, minDamage;
    private final CollisionClass collisionClass;
    private final Color explosionColor;
    private DamageType damageType = DamageType.HIGH_EXPLOSIVE;
    private String soundSetId;

    /**
     * Keeps only the radius, damage, collision class and explosion colour. Duration, core radius,
     * fighter collision class and particle settings are dropped, whereas the game's spec keeps
     * them.
     */
    public DamagingExplosionSpec(float duration, float radius, float coreRadius, float maxDamage, float minDamage,
                                 CollisionClass collisionClass, CollisionClass collisionClassByFighter,
                                 float particleSizeMin, float particleSizeRange, float particleDuration,
                                 int particleCount, Color particleColor, Color explosionColor) {
        this.radius = radius;
        this.maxDamage = maxDamage;
        this.minDamage = minDamage;
        this.collisionClass = collisionClass;
        this.explosionColor = explosionColor;
    }

    public float getRadius() { return radius; }
    public float getMaxDamage() { return maxDamage; }
    public float getMinDamage() { return minDamage; }
    public CollisionClass getCollisionClass() { return collisionClass; }
    public Color getExplosionColor() { return explosionColor; }
    public DamageType getDamageType() { return damageType; }
    public void setDamageType(DamageType damageType) { this.damageType = damageType; }
    public void setSoundSetId(String soundSetId) { this.soundSetId = soundSetId; }
    /** The stand-in draws no explosion. */
    public void setUseDetailedExplosion(boolean useDetailedExplosion) { }

    @Override
    public String toString() {
        return damageType + " radius " + radius + " damage " + maxDamage + "/" + minDamage + " " + collisionClass
                + " sound " + soundSetId;
    }
}
