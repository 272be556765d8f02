/*
 * Stand-in for the game's damage: an amount, the DPS duration of this frame (beams), the flux
 * component and the hard-flux flag. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class DamageAPI {

    private float damage, dpsDuration, fluxComponent;
    private boolean forceHardFlux;

    public DamageAPI(float damage) {
        this.damage = damage;
        this.fluxComponent = damage;
    }

    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getDpsDuration() { return dpsDuration; }
    public void setDpsDuration(float dpsDuration) { this.dpsDuration = dpsDuration; }
    public float getFluxComponent() { return fluxComponent; }
    public boolean isForceHardFlux() { return forceHardFlux; }
    public void setForceHardFlux(boolean forceHardFlux) { this.forceHardFlux = forceHardFlux; }
}
