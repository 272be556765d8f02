/*
 * Stand-in for the game's ship system state, set by the game's part. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class ShipSystemAPI {

    private float chargeUpDur = 0.5f, cooldownRemaining;
    private boolean active, outOfAmmo;

    public float getChargeUpDur() { return chargeUpDur; }
    public float getCooldownRemaining() { return cooldownRemaining; }
    public void setCooldownRemaining(float cooldownRemaining) { this.cooldownRemaining = cooldownRemaining; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isOutOfAmmo() { return outOfAmmo; }
    public void setOutOfAmmo(boolean outOfAmmo) { this.outOfAmmo = outOfAmmo; }
}
