/*
 * Stand-in for the game's missile: a projectile with a missile spec. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.MissileSpecAPI;

import org.lwjgl.util.vector.Vector2f;

public class MissileAPI extends DamagingProjectileAPI {

    private MissileSpecAPI spec;

    public MissileAPI(WeaponAPI weapon, ShipAPI source, Vector2f location, float damageAmount, float empAmount) {
        super(weapon, source, location, damageAmount, empAmount);
    }

    public MissileSpecAPI getSpec() { return spec; }
    public void setSpec(MissileSpecAPI spec) { this.spec = spec; }
}
