/*
 * Stand-in for the game's projectile: weapon, source, damage, EMP, type, spec, collision class and
 * its fading and expired state, set by the game's part. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.ProjectileSpecAPI;

import org.lwjgl.util.vector.Vector2f;

/**
 * Projectile holding plain values set by tests. Owner is copied from the source when one is given;
 * otherwise it stays 0 until setOwner, as the test's missiles show.
 */
public class DamagingProjectileAPI extends CombatEntityAPI {

    private final WeaponAPI weapon;
    private final ShipAPI source;
    private float damageAmount, empAmount;
    private DamageType damageType = DamageType.ENERGY;
    private ProjectileSpecAPI projectileSpec;
    private CollisionClass collisionClass = CollisionClass.PROJECTILE_FF;
    private boolean fading, expired;

    public DamagingProjectileAPI(WeaponAPI weapon, ShipAPI source, Vector2f location, float damageAmount, float empAmount) {
        super(location, 5f);
        this.weapon = weapon;
        this.source = source;
        this.damageAmount = damageAmount;
        this.empAmount = empAmount;
        if (source != null) setOwner(source.getOwner());
    }

    public WeaponAPI getWeapon() { return weapon; }
    public ShipAPI getSource() { return source; }
    public float getDamageAmount() { return damageAmount; }
    public float getEmpAmount() { return empAmount; }
    public DamageType getDamageType() { return damageType; }
    public void setDamageType(DamageType damageType) { this.damageType = damageType; }
    public ProjectileSpecAPI getProjectileSpec() { return projectileSpec; }
    public void setProjectileSpec(ProjectileSpecAPI projectileSpec) { this.projectileSpec = projectileSpec; }
    public CollisionClass getCollisionClass() { return collisionClass; }
    public void setCollisionClass(CollisionClass collisionClass) { this.collisionClass = collisionClass; }
    public boolean isFading() { return fading; }
    public void setFading(boolean fading) { this.fading = fading; }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }
}
