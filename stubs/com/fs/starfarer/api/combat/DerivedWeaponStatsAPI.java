/*
 * Stand-in for the game's derived weapon stats: damage and EMP per shot. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class DerivedWeaponStatsAPI {

    private float damagePerShot, empPerShot;

    public float getDamagePerShot() { return damagePerShot; }
    public float getEmpPerShot() { return empPerShot; }

    public void set(float damagePerShot, float empPerShot) {
        this.damagePerShot = damagePerShot;
        this.empPerShot = empPerShot;
    }
}
