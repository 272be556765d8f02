/*
 * On every projectile hit, deals extra kinetic and high-explosive damage to the target and sets
 * off a small fragmentation explosion at the impact point. The explosion uses the friendly-fire
 * projectile collision class. All three amounts scale from the firing weapon's damage stat, not
 * the projectile's. Nothing happens when the projectile has no weapon or that damage is zero or
 * less.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

/**
 * On-hit effect that deals Kinetic + High Explosive + small AoE explosion (with FF)
 * Total damage is based on weapon stats; explosion always uses DamageType.FRAGMENTATION.
 */
public class HybridDamageOnHitEffect implements OnHitEffectPlugin {
    
    // Damage multipliers relative to weapon damage
    private static final float KINETIC_DAMAGE_MULT = 1.0f;
    private static final float HE_DAMAGE_MULT = 1.0f;
    
    // AoE explosion settings
    private static final float EXPLOSION_DAMAGE_MULT = 0.5f; // Half of weapon damage
    private static final float EXPLOSION_RADIUS = 50f;        // Small explosion radius
    private static final float EXPLOSION_CORE_RADIUS = 50f;
    
    // Default explosion damage type
    private static final DamageType EXPLOSION_DAMAGE_TYPE = DamageType.FRAGMENTATION;
    
    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        
        // Get the weapon that fired this projectile
        WeaponAPI weapon = projectile.getWeapon();
        if (weapon == null) return;
        
        // Check if weapon has any damage - if not, don't apply any damage
        float weaponDamage = weapon.getDamage().getDamage();
        if (weaponDamage <= 0) return;
        
        // Calculate damage amounts
        float kineticDamage = weaponDamage * KINETIC_DAMAGE_MULT;
        // With a 100-damage weapon the target takes 100 kinetic and 100 high-explosive, and the
        // explosion peaks at 50 with a 25 minimum. With both multipliers at 1, the positive checks
        // below can only fail if a multiplier is changed to zero or less.
        float heDamage = weaponDamage * HE_DAMAGE_MULT;
        
        // Apply Kinetic damage
        if (kineticDamage > 0) {
            // Both calls carry zero EMP and credit the firing ship. They ignore shieldHit, so
            // shield hits get the extra damage as well.
            engine.applyDamage(
                target,
                point,
                kineticDamage,
                DamageType.KINETIC,
                0f,
                false,
                false,
                projectile.getSource(),
                false
            );
        }
        
        // Apply High Explosive damage
        if (heDamage > 0) {
            engine.applyDamage(
                target,
                point,
                heDamage,
                DamageType.HIGH_EXPLOSIVE,
                0f,
                false,
                false,
                projectile.getSource(),
                false
            );
        }
        
        // Spawn small explosion with friendly fire (also based on weapon damage)
        float explosionDamage = weaponDamage * EXPLOSION_DAMAGE_MULT;
        
        // Skip explosion if weapon has no damage
        if (explosionDamage <= 0) return;
        
        // A 0.1-second burst over a 50-unit radius dealing between half and a quarter of the
        // weapon's damage. PROJECTILE_FF is the collision class that lets it hit friendly ships.
        DamagingExplosionSpec explosion = new DamagingExplosionSpec(
            0.1f,                          // duration
            EXPLOSION_RADIUS,               // radius
            EXPLOSION_CORE_RADIUS,          // coreRadius
            explosionDamage,                // maxDamage
            explosionDamage * 0.5f,         // minDamage
            CollisionClass.PROJECTILE_FF,   // collisionClass (friendly fire)
            CollisionClass.PROJECTILE_FIGHTER, // collisionClassByFighter
            3f,                             // particleSizeMin
            3f,                             // particleSizeRange
            1f,                             // particleDuration
            150,                            // particleCount
            new Color(255, 50, 50, 50),     // particleColor
            new Color(255, 100, 50, 70)     // explosionColor
        );
        
        // The type is set after construction, so the explosion always deals fragmentation damage.
        explosion.setDamageType(EXPLOSION_DAMAGE_TYPE);
        explosion.setSoundSetId("explosion_flak");
        explosion.setUseDetailedExplosion(false);
        
        // The firing ship is passed as the explosion's source, and the impact point is its centre.
        engine.spawnDamagingExplosion(explosion, projectile.getSource(), point);
    }
}
