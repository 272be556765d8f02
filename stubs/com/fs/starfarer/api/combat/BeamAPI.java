/*
 * Stand-in for the game's beam: its weapon and source, damage, target, brightness, ends, width
 * and colours, set by the game's part. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

/**
 * Beam state set by the game's part. The width stays 10 and the colours stay fixed because nothing
 * sets them, whereas the game takes them from the weapon's spec.
 */
public class BeamAPI {

    private final WeaponAPI weapon;
    private final DamageAPI damage;
    private final Vector2f from = new Vector2f(), rayEndPrevFrame = new Vector2f();
    private CombatEntityAPI damageTarget;
    private float brightness = 1f, width = 10f;
    private Color coreColor = Color.WHITE, fringeColor = new Color(100, 165, 255);

    public BeamAPI(WeaponAPI weapon) {
        this.weapon = weapon;
        this.damage = new DamageAPI(weapon.getDamage().getDamage());
    }

    public WeaponAPI getWeapon() { return weapon; }
    public ShipAPI getSource() { return weapon.getShip(); }
    public DamageAPI getDamage() { return damage; }
    public CombatEntityAPI getDamageTarget() { return damageTarget; }
    public void setDamageTarget(CombatEntityAPI damageTarget) { this.damageTarget = damageTarget; }
    public float getBrightness() { return brightness; }
    public void setBrightness(float brightness) { this.brightness = brightness; }
    public float getWidth() { return width; }
    public Vector2f getFrom() { return from; }
    public Vector2f getRayEndPrevFrame() { return rayEndPrevFrame; }
    public Color getCoreColor() { return coreColor; }
    public Color getFringeColor() { return fringeColor; }
}
