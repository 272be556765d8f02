/*
 * Stand-in for the game's weapon: its ship, slot, angle, range, damage, spec, sprites, charge,
 * firing state and ammo, set by the game's part. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class WeaponAPI {

    private final ShipAPI ship;
    private final WeaponSlotAPI slot;
    private final WeaponSpecAPI spec = new WeaponSpecAPI();
    private final DamageAPI damage;
    private final DerivedWeaponStatsAPI derivedStats = new DerivedWeaponStatsAPI();
    private final SpriteAPI sprite = new SpriteAPI();
    private final SpriteAPI glowSprite = new SpriteAPI();
    private float currAngle, range, chargeLevel, glowAmount;
    private Color glowColor;
    private boolean firing;
    private int ammo;

    public WeaponAPI(ShipAPI ship, String slotId, float damage, float range) {
        this.ship = ship;
        this.slot = new WeaponSlotAPI(slotId);
        this.damage = new DamageAPI(damage);
        this.range = range;
        if (ship != null) ship.getAllWeapons().add(this);
    }

    public ShipAPI getShip() { return ship; }
    public WeaponSlotAPI getSlot() { return slot; }
    public WeaponSpecAPI getSpec() { return spec; }
    public DamageAPI getDamage() { return damage; }
    public DerivedWeaponStatsAPI getDerivedStats() { return derivedStats; }
    /**
     * Returns the range fixed at construction. In the game, a weapon's range includes its ship's
     * range bonuses. Here the ship's range stats never change it.
     */
    public float getRange() { return range; }
    public float getCurrAngle() { return currAngle; }
    public void setCurrAngle(float currAngle) { this.currAngle = currAngle; }
    public SpriteAPI getSprite() { return sprite; }
    public SpriteAPI getGlowSpriteAPI() { return glowSprite; }

    public void setGlowAmount(float glowAmount, Color glowColor) {
        this.glowAmount = glowAmount;
        this.glowColor = glowColor;
    }

    public float getGlowAmount() { return glowAmount; }
    public float getChargeLevel() { return chargeLevel; }
    public void setChargeLevel(float chargeLevel) { this.chargeLevel = chargeLevel; }
    public boolean isFiring() { return firing; }
    public void setFiring(boolean firing) { this.firing = firing; }
    public int getAmmo() { return ammo; }
    public void setAmmo(int ammo) { this.ammo = ammo; }

    /** The ship's centre: the stand-in's mounts have no offset. */
    public Vector2f getFirePoint(int barrel) {
        return new Vector2f(ship.getLocation());
    }
}
