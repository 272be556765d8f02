/*
 * Reacts to a projectile hit according to the kind of target. Fighters take a flat 500 energy
 * damage; other ships get an EMP arc that a shield hit may block; missiles get both the flat
 * damage and an arc. Arc damage and EMP come from the projectile, while arc colours come from
 * getFringeColor and getCoreColor, which read the projectile's spec with fixed fallbacks. An
 * impact sound plays at the hit point for every hit, including targets that are neither ships nor
 * missiles.
 */
package data.scripts.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

/**
 * EMP On-Hit effect: spawns an EMP arc on ships and missiles and deals
 * flat energy damage to fighters and missiles.
 */
public class CommonEmpOnHitEffect implements OnHitEffectPlugin {

    /**
     * Flat energy damage for fighters and missiles, independent of the projectile's own damage.
     */
    private static final float ANTI_FIGHTER_DAMAGE = 500f;
    private static final String IMPACT_SOUND_ID = "hit_glancing_energy";
    
    // Default colors (Blue/White)
    private static final Color DEFAULT_FRINGE = new Color(100, 165, 255, 255);
    private static final Color DEFAULT_CORE = Color.WHITE;
    
    // Fraction of projectile damage dealt by the EMP arc
    private static final float EMP_DAMAGE_MULT = 0.3f;

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        
        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            
            // --- FIGHTER HANDLING ---
            // If target is a fighter, bypass EMP and deal flat energy damage.
            if (ship.isFighter()) {
                // Fighters receive only this flat damage; no arc is spawned for them.
                engine.applyDamage(
                    projectile, 
                    ship, 
                    point, 
                    ANTI_FIGHTER_DAMAGE, 
                    DamageType.ENERGY, 
                    0f, 
                    false, 
                    false, 
                    projectile.getSource(), 
                    true
                );
            } else {
                // --- STANDARD SHIP HANDLING ---
                // If hitting shields, only proceed if the pierce chance procs.
                boolean pierced = true;
                if (shieldHit) {
                    // With flux fixed at 1, the chance reduces to the ship's shield_pierced_mult
                    // stat. A value of 0.3 lets the arc through about 30% of shield hits, and 1 or
                    // more always lets it through. Hull and armour hits skip the roll and always
                    // arc.
                    float fluxLevel = 1f; // Full flux for calc
                    float pierceBonus = ship.getMutableStats().getDynamic().getValue("shield_pierced_mult");
                    float pierceChance = fluxLevel * pierceBonus;
                    
                    // Shields block the arc unless pierced
                    if (Math.random() >= pierceChance) pierced = false;
                }

                if (pierced) {
                    // Calculate EMP Arc parameters
                    float emp = projectile.getEmpAmount();
                    // A 200-damage projectile gives a 60-damage high-explosive arc carrying the
                    // projectile's full EMP amount.
                    float dam = projectile.getDamageAmount() * EMP_DAMAGE_MULT; // 0.3x damage

                    // Get colors from projectile spec or use defaults
                    Color fringeColor = getFringeColor(projectile);
                    Color coreColor = getCoreColor(projectile);

                    // Spawn the EMP arc
                    engine.spawnEmpArcPierceShields(
                        projectile.getSource(),
                        point,
                        ship, // anchor
                        ship, // EMP target
                        DamageType.HIGH_EXPLOSIVE,
                        dam, 
                        emp,
                        100000f, // max range
                        "mote_attractor_impact_emp_arc", // impact sound
                        20f,
                        fringeColor,
                        coreColor
                    );
                }
            }
        } 
        else if (target instanceof MissileAPI) {
            // --- MISSILE HANDLING ---
            // Deal flat energy damage to the missile.
            engine.applyDamage(
                projectile, 
                target, 
                point, 
                ANTI_FIGHTER_DAMAGE, 
                DamageType.ENERGY, 
                0f, 
                false, 
                false, 
                projectile.getSource(), 
                true
            );
            
            // EMP arc on the missile
            float emp = projectile.getEmpAmount();
            // The missile gets the same 0.3-scaled high-explosive arc as a ship, after the flat
            // damage and with no shield roll.
            float dam = projectile.getDamageAmount() * EMP_DAMAGE_MULT;

            // Get colors from projectile spec or use defaults
            Color fringeColor = getFringeColor(projectile);
            Color coreColor = getCoreColor(projectile);

            engine.spawnEmpArcPierceShields(
                projectile.getSource(),
                point,
                target,
                target,
                DamageType.HIGH_EXPLOSIVE, 
                dam,
                emp,
                100000f,
                "mote_attractor_impact_emp_arc", // impact sound
                20f, // thickness
                fringeColor,
                coreColor
            );
        }
        
        // Play the impact sound
        Global.getSoundPlayer().playSound(IMPACT_SOUND_ID, 1f, 1f, point, new Vector2f());
    }
    
    /**
     * Get the fringe/glow color for EMP arc from projectile spec.
     */
    private Color getFringeColor(DamagingProjectileAPI projectile) {
        // A missile used as the projectile always gets a white fringe; its core colour comes from
        // getCoreColor's missile branch.
        if (projectile instanceof MissileAPI) {
            return Color.WHITE;
        }
        // Other projectiles use their spec's fringe colour, falling back to light blue if the spec
        // or colour is null.
        ProjectileSpecAPI spec = projectile.getProjectileSpec();
        if (spec != null) {
            Color c = spec.getFringeColor();
            if (c != null) return c;
        }
        return DEFAULT_FRINGE;
    }
    
    /**
     * Get the core/center color for EMP arc from projectile spec.
     */
    private Color getCoreColor(DamagingProjectileAPI projectile) {
        // Missiles take their core from the missile spec's explosion colour and other projectiles
        // from the projectile spec's core colour. Any null along the way falls back to white.
        if (projectile instanceof MissileAPI) {
            MissileAPI missile = (MissileAPI) projectile;
            MissileSpecAPI spec = missile.getSpec();
            if (spec != null) {
                Color c = spec.getExplosionColor();
                if (c != null) return c;
            }
            return DEFAULT_CORE;
        }
        ProjectileSpecAPI spec = projectile.getProjectileSpec();
        if (spec != null) {
            Color c = spec.getCoreColor();
            if (c != null) return c;
        }
        return DEFAULT_CORE;
    }
}
