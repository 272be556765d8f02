/*
 * Runs each frame for one weapon, drawing charge-up particles while it charges and taking over hit
 * handling for every projectile it fires. Each projectile's collision class is cleared so the
 * engine ignores it, and the segment from its previous to current position is tested against every
 * enemy ship's shield and hull. A shield hit applies damage, extra hard flux, EMP arcs and
 * effects, then removes the projectile. A hull hit applies damage and effects but lets the
 * projectile fly on, with a damage multiplier cut by 10% per hit. Three maps keyed by projectile
 * hold this state and are pruned each frame.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.scripts.util.asihn_Util;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * PunctureWeaponEffect - Projectile effect that passes through hulls
 * Features layered visual effects, decaying damage, and particle effects
 */
public class PunctureWeaponEffect implements EveryFrameWeaponEffectPlugin {
    
    // Configuration constants
    private static final int SHIELD_PARTICLE_PER_SIDE = 50;
    private static final float SHIELD_PARTICLE_MIN_SPEED = 0f;
    private static final float SHIELD_PARTICLE_MAX_SPEED = 900f;
    private static final float SHIELD_PARTICLE_SIZE = 25f;
    private static final float SHIELD_PARTICLE_DURATION = 0.8f;
    /**
     * Fraction of the struck ship's maximum flux added as hard flux on every shield hit: with max
     * flux 10000, that is 500.
     */
    private static final float HARD_FLUX_FRACTION = 0.05f;
    
    // Shield explosion
    private static final float SHIELD_EXPLOSION_RADIUS = 180f;
    private static final float SHIELD_EXPLOSION_DURATION = 0.6f;
    private static final int RING_PARTICLE_COUNT = 24;
    private static final float RING_INNER_RADIUS = 10f;
    private static final float RING_OUTER_RADIUS = 25f;
    private static final float RING_PARTICLE_MIN_SPEED = 200f;
    private static final float RING_PARTICLE_MAX_SPEED = 500f;
    private static final float RING_PARTICLE_SIZE = 20f;
    private static final float RING_PARTICLE_DURATION = 0.6f;
    
    // Shield nebula
    private static final int SHIELD_NEBULA_COUNT = 6;
    private static final float SHIELD_NEBULA_SPREAD = 60f;
    private static final float SHIELD_NEBULA_SIZE_MIN = 20f;
    private static final float SHIELD_NEBULA_SIZE_MAX = 50f;
    private static final float SHIELD_NEBULA_END_MULT = 2f;
    private static final float SHIELD_NEBULA_RAMP_UP = 0.25f;
    private static final float SHIELD_NEBULA_DUR_MIN = 0.8f;
    private static final float SHIELD_NEBULA_DUR_MAX = 1.4f;
    private static final int SHIELD_NEBULA_ALPHA = 120;
    
    // EMP arcs
    private static final float EMP_ARC_TOTAL_DAMAGE_MULT = 0.2f;
    /**
     * Fraction of the projectile's EMP shared across all arcs on a shield hit;
     * EMP_ARC_TOTAL_DAMAGE_MULT does the same for damage.
     */
    private static final float EMP_ARC_TOTAL_EMP_MULT = 0.5f;
    private static final String EMP_ARC_SOUND = "tachyon_lance_emp_impact";
    
    // Cross flare
    private static final float CROSS_FLARE_SIZE = 50f;
    private static final float CROSS_FLARE_THICKNESS = 0.05f;
    private static final float CROSS_FLARE_BRIGHTNESS = 1.0f;
    private static final int CROSS_FLARE_ARCS = 8;
    
    // Hull impact
    private static final float HIT_CORE_GLOW_SIZE = 50f;
    private static final float HIT_CORE_GLOW_DURATION = 0.25f;
    private static final int HIT_NEBULA_COUNT = 8;
    private static final float HIT_NEBULA_SPREAD = 40f;
    private static final float HIT_NEBULA_SIZE_MIN = 20f;
    private static final float HIT_NEBULA_SIZE_MAX = 50f;
    private static final float HIT_NEBULA_END_MULT = 2f;
    private static final float HIT_NEBULA_RAMP_UP = 0.2f;
    private static final float HIT_NEBULA_DUR_MIN = 1.0f;
    private static final float HIT_NEBULA_DUR_MAX = 1.6f;
    private static final int HIT_NEBULA_ALPHA = 130;
    
    // Charge-up effect
    private static final float CHARGE_PARTICLE_SIZE = 10f;
    private static final float CHARGE_PARTICLE_DURATION = 0.5f;
    private static final float CHARGE_PARTICLE_SPEED = 50f;
    /**
     * Scaled by charge level to set how many particles spawn per interval: at charge 0.5 that is
     * 3, and never fewer than 1.
     */
    private static final float CHARGE_PARTICLE_COUNT = 6f;
    private static final float CHARGE_RADIUS_MAX = 100f;
    private static final float CHARGE_RADIUS_MIN = 50f;
    /**
     * Ticks every 0.03 to 0.05 seconds while charging; it only advances during detected charging,
     * so it pauses between shots.
     */
    private IntervalUtil chargeParticleInterval = new IntervalUtil(0.03f, 0.05f);
    
    // Muzzle flash
    private static final int MUZZLE_PARTICLE_COUNT = 40;
    private static final float MUZZLE_PARTICLE_SPREAD = 15f;
    private static final float MUZZLE_PARTICLE_SPEED_MIN = 300f;
    private static final float MUZZLE_PARTICLE_SPEED_MAX = 700f;
    private static final float MUZZLE_PARTICLE_SIZE_MIN = 8f;
    private static final float MUZZLE_PARTICLE_SIZE_MAX = 16f;
    private static final float MUZZLE_PARTICLE_DUR_MIN = 0.3f;
    private static final float MUZZLE_PARTICLE_DUR_MAX = 0.6f;
    
    // Dynamic damage
    private static final float DAMAGE_DECAY_MULT = 0.9f;
    /**
     * Once the damage multiplier falls below this, the projectile is removed: 0.9 decays to 0.531
     * after six hull hits and 0.478 after the seventh, so the seventh hit is the last.
     */
    private static final float MIN_DAMAGE_FRACTION = 0.5f;
    
    // Tracking maps
    private Map<DamagingProjectileAPI, Vector2f> prevLocs = new HashMap<>();
    /**
     * Current damage multiplier per projectile, starting at 1.0 and lowered by each hull hit.
     */
    private Map<DamagingProjectileAPI, Float> damageMults = new HashMap<>();
    /**
     * Ships each projectile has damaged on the hull; entries are filled on hull hits and dropped
     * with the projectile.
     */
    private Map<DamagingProjectileAPI, Set<ShipAPI>> hitShips = new HashMap<>();
    /**
     * Ammo seen on the previous frame; -1 means no frame has run yet.
     */
    private int lastAmmo = -1;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) return;
        
        // Handle charging effect
        float chargeLevel = weapon.getChargeLevel();
        // Charging is told apart from firing by ammo: while the count stays the same, the shot has
        // not been spent yet.
        boolean isFiring = weapon.isFiring();
        int currentAmmo = weapon.getAmmo();
        
        // Check if we're in charging phase (before ammo is consumed)
        boolean isCharging = chargeLevel > 0 && isFiring && 
                            (currentAmmo == lastAmmo || lastAmmo < 0);
        // Stored after the test so the next frame compares against this frame's count.
        lastAmmo = currentAmmo;
        
        if (isCharging) {
            chargeParticleInterval.advance(amount);
            if (chargeParticleInterval.intervalElapsed()) {
                // Get weapon's color
                Color baseColor = weapon.getSpec().getGlowColor();
                // A missing or fully transparent glow color falls back to a fixed opaque color so
                // particles stay visible.
                if (baseColor == null || baseColor.getAlpha() == 0) {
                    baseColor = new Color(100, 180, 255, 255); // Default blue
                }
                
                // Spawn particles around the fire point that drift to the center
                Vector2f center = weapon.getFirePoint(0);
                // The int cast truncates, so charge 0.1 gives 0.6, which becomes 0 and is raised
                // to 1.
                int particleCount = Math.max(1, (int)(CHARGE_PARTICLE_COUNT * chargeLevel));
                
                // Start distance shrinks as charge rises: at charge 0.5 it lies between 50 and 100
                // units, and at full charge it is always 50.
                for (int i = 0; i < particleCount; i++) {
                    // Random starting distance - further for low charge, closer for high charge
                    float startDist = MathUtils.getRandomNumberInRange(0f, CHARGE_RADIUS_MAX) * 
                                     (1f - chargeLevel) + CHARGE_RADIUS_MIN;
                    
                    Vector2f startLoc = MathUtils.getPointOnCircumference(center, startDist, 
                        MathUtils.getRandomNumberInRange(0f, 360f));
                    
                    // Velocity towards center
                    Vector2f vel = Vector2f.sub(center, startLoc, new Vector2f());
                    // Normalising then scaling gives every particle the same inward speed, 50 ×
                    // charge, whatever its start distance.
                    vel.normalise();
                    vel.scale(CHARGE_PARTICLE_SPEED * chargeLevel);
                    
                    // Opacity rises as particles start closer to the center
                    // Alpha is 255 at 50 units and falls to 50 at 150 units, the farthest start.
                    int alphaAtCharge = (int)(50 + 205 * (1f - (startDist - CHARGE_RADIUS_MIN) / CHARGE_RADIUS_MAX));

                    // Add particle with opacity based on distance
                    engine.addSmoothParticle(startLoc, vel, CHARGE_PARTICLE_SIZE, 0.9f, 
                        CHARGE_PARTICLE_DURATION, 
                        asihn_Util.withAlpha(baseColor, Math.max(0, Math.min(255, alphaAtCharge))));

                }
            }
        }
        
        // Clean up dead projectiles
        prevLocs.keySet().removeIf(p -> !engine.isEntityInPlay(p) || p.isFading());
        // Dropping entries for projectiles that have left play or begun fading keeps the maps from
        // holding finished shots; the loop below skips such projectiles too.
        damageMults.keySet().removeIf(p -> !engine.isEntityInPlay(p) || p.isFading());
        hitShips.keySet().removeIf(p -> !engine.isEntityInPlay(p) || p.isFading());
        
        // Scans every projectile in the battle and keeps only those fired by this weapon, so each
        // weapon instance handles its own shots.
        for (DamagingProjectileAPI p : engine.getProjectiles()) {
            if (p.getWeapon() != weapon || p.isFading() || !engine.isEntityInPlay(p)) continue;
            
            // With no collision class, the engine never resolves hits for this shot; all damage
            // comes from the checks below.
            p.setCollisionClass(CollisionClass.NONE);
            
            Vector2f curr = new Vector2f(p.getLocation());
            // A null previous location means this is the first frame the projectile has been seen.
            Vector2f prev = prevLocs.get(p);
            
            // Spawn cone-based muzzle flash for new projectiles
            if (prev == null) {
                Color baseColor = weapon.getSpec().getGlowColor();
                if (baseColor == null || baseColor.getAlpha() == 0) {
                    baseColor = new Color(100, 180, 255, 255); // Default bright blue-white
                }
                
                // Spawn particles in a cone shape
                asihn_Util.spawnMuzzleConeParticles(
                    engine,
                    weapon.getFirePoint(0),
                    weapon.getCurrAngle(),
                    weapon.getShip().getVelocity(), // Inherit ship momentum
                    MUZZLE_PARTICLE_COUNT,
                    MUZZLE_PARTICLE_SPREAD,
                    MUZZLE_PARTICLE_SPEED_MIN,
                    MUZZLE_PARTICLE_SPEED_MAX,
                    MUZZLE_PARTICLE_SIZE_MIN,
                    MUZZLE_PARTICLE_SIZE_MAX,
                    MUZZLE_PARTICLE_DUR_MIN,
                    MUZZLE_PARTICLE_DUR_MAX,
                    asihn_Util.withAlpha(baseColor, 220)
                );
                
                // The first frame only records state and skips hit checks, since there is no
                // earlier point to form a segment from.
                prevLocs.put(p, curr);
                damageMults.put(p, 1.0f);
                hitShips.put(p, new HashSet<>());
                continue;
            }
            
            // Track damage multiplier for this projectile
            Float mult = damageMults.getOrDefault(p, 1.0f);
            // computeIfAbsent guards against a projectile that has a location but no hit set.
            Set<ShipAPI> hitSet = hitShips.computeIfAbsent(p, k -> new HashSet<>());
            
            Color core = getCoreColor(p);
            Color fringe = getFringeColor(p);
            
            boolean shouldRemove = false;
            // The heading is computed once per projectile and reused for every hull flare this
            // frame.
            float projectileAngle = getProjectileAngle(p);
            
            for (ShipAPI ship : engine.getShips()) {
                // Friendly ships and hulks are never tested, so the shot passes through them.
                if (ship.getOwner() == p.getOwner() || ship.isHulk()) continue;
                
                // Check shield collision first
                Vector2f shieldPoint = asihn_Util.getShieldCollisionPoint(prev, curr, ship);
                
                // Shields are checked before the hull for each ship, so a segment crossing both
                // counts only as a shield hit.
                if (shieldPoint != null) {
                    // Shield hit stops the projectile
                    engine.applyDamage(
                        ship, shieldPoint, 
                        p.getDamageAmount() * mult, 
                        p.getDamageType(), 
                        p.getEmpAmount() * mult, 
                        false, false, 
                        p.getSource(), 
                        false
                    );
                    
                    // Extra hard flux on shield hit
                    float hardFlux = ship.getMaxFlux() * HARD_FLUX_FRACTION;
                    // The flux is added as hard flux on top of the damage already applied.
                    ship.getFluxTracker().increaseFlux(hardFlux, true);
                    
                    // Main shield explosion
                    engine.spawnExplosion(shieldPoint, ship.getVelocity(), 
                        fringe, SHIELD_EXPLOSION_RADIUS, SHIELD_EXPLOSION_DURATION);
                    
                    // Ring particles around impact 
                    asihn_Util.spawnRingParticles(engine, shieldPoint, RING_PARTICLE_COUNT, 
                        RING_INNER_RADIUS, RING_OUTER_RADIUS,
                        RING_PARTICLE_MIN_SPEED, RING_PARTICLE_MAX_SPEED,
                        RING_PARTICLE_SIZE, RING_PARTICLE_DURATION,
                        asihn_Util.withAlpha(fringe, 200));
                    
                    // Shield nebula
                    asihn_Util.spawnNebulaParticles(engine, shieldPoint, 
                        SHIELD_NEBULA_SPREAD, SHIELD_NEBULA_COUNT,
                        SHIELD_NEBULA_SIZE_MIN, SHIELD_NEBULA_SIZE_MAX,
                        SHIELD_NEBULA_END_MULT, SHIELD_NEBULA_RAMP_UP,
                        1.0f, SHIELD_NEBULA_DUR_MIN, SHIELD_NEBULA_DUR_MAX,
                        asihn_Util.withAlpha(fringe, SHIELD_NEBULA_ALPHA)
                    );
                    
                    // EMP arcs
                    int empArcCount = 2 + (int)(Math.random() * 3); // 2-4 arcs
                    // The arc totals are split by count, so the sum stays fixed: damage 1000,
                    // multiplier 1 and 3 arcs give 66.7 per arc, 200 in all.
                    float arcDamage = p.getDamageAmount() * EMP_ARC_TOTAL_DAMAGE_MULT * mult / empArcCount;
                    float arcEmp = p.getEmpAmount() * EMP_ARC_TOTAL_EMP_MULT * mult / empArcCount;
                    for (int i = 0; i < empArcCount; i++) {
                        engine.spawnEmpArcPierceShields(
                            p.getSource(), shieldPoint,
                            ship, ship,
                            p.getDamageType(), 
                            arcDamage, arcEmp, // Spread damage
                            100000f,
                            EMP_ARC_SOUND,
                            p.getProjectileSpec().getWidth() + 10f,
                            fringe, core
                        );
                    }
                    
                    // Shield hit particles
                    asihn_Util.spawnShieldHitParticles(engine, shieldPoint,
                        p.getVelocity(), core, fringe,
                        SHIELD_PARTICLE_PER_SIDE,
                        SHIELD_PARTICLE_MIN_SPEED,
                        SHIELD_PARTICLE_MAX_SPEED,
                        SHIELD_PARTICLE_SIZE,
                        SHIELD_PARTICLE_DURATION);
                    
                    // A shield hit ends the ship loop, so ships later in the list are not checked
                    // for this segment.
                    shouldRemove = true;
                    break;
                }
                
                // No shield, check hull collision; a hull this shot has already punctured is not
                // hit again.
                Vector2f hullPoint = hitSet.contains(ship) ? null : asihn_Util.getPreciseCollisionPoint(prev, curr, ship);
                if (hullPoint != null) {
                    // Apply damage at the hull collision point
                    engine.applyDamage(
                        ship, hullPoint, 
                        p.getDamageAmount() * mult, 
                        p.getDamageType(), 
                        p.getEmpAmount() * mult, 
                        false, false, 
                        p.getSource(), 
                        false
                    );

                    // A hull hit does not stop the loop, so one segment can damage several ships
                    // in the same frame.
                    hitSet.add(ship);
                    
                    // Create straight-line puncture effect
                    float[] angleOffsets = {projectileAngle - 45f, projectileAngle + 45f};
                    // The two offsets, 45 degrees either side of the heading, produce an X-shaped
                    // flare centred on the hit.
                    asihn_Util.createStraightStripFlare(
                        p.getSource(),
                        hullPoint,
                        engine,
                        CROSS_FLARE_BRIGHTNESS,
                        CROSS_FLARE_SIZE,
                        CROSS_FLARE_THICKNESS,
                        fringe,
                        core,
                        angleOffsets,
                        CROSS_FLARE_ARCS
                    );

                    engine.addSmoothParticle(hullPoint,
                        new Vector2f(), // No velocity - stays in place
                        HIT_CORE_GLOW_SIZE,
                        1f,
                        HIT_CORE_GLOW_DURATION,
                        asihn_Util.withAlpha(core, 240));
                    
                    // Hull impact nebula
                    asihn_Util.spawnNebulaParticles(engine, hullPoint,
                        HIT_NEBULA_SPREAD, HIT_NEBULA_COUNT,
                        HIT_NEBULA_SIZE_MIN, HIT_NEBULA_SIZE_MAX,
                        HIT_NEBULA_END_MULT, HIT_NEBULA_RAMP_UP,
                        1.0f, HIT_NEBULA_DUR_MIN, HIT_NEBULA_DUR_MAX,
                        asihn_Util.withAlpha(core, HIT_NEBULA_ALPHA)
                    );
                    
                    // Damage decays with each hull hit
                    mult *= DAMAGE_DECAY_MULT;
                    // The reduced multiplier is stored at once, and the local copy also applies to
                    // any later ship hit in this same frame.
                    damageMults.put(p, mult);
                    
                    // Check if projectile should be destroyed
                    if (mult < MIN_DAMAGE_FRACTION) {
                        shouldRemove = true;
                        break;
                    }
                }
            }
            
            // A removed projectile has all three map entries cleared; a surviving one stores its
            // current location as the start of next frame's segment.
            if (shouldRemove) {
                engine.removeEntity(p);
                prevLocs.remove(p);
                damageMults.remove(p);
                hitShips.remove(p);
            } else {
                prevLocs.put(p, curr);
            }
        }
    }
    
    /**
     * Heading in degrees from the velocity vector; a zero or null velocity falls back to the
     * weapon's current angle, or 0 without a weapon.
     */
    private float getProjectileAngle(DamagingProjectileAPI p) {
        Vector2f velocity = p.getVelocity();
        if (velocity != null && velocity.lengthSquared() > 0) {
            // Calculate angle from velocity vector
            return (float)Math.toDegrees(Math.atan2(velocity.y, velocity.x));
        }
        // Fallback to weapon angle if available
        return p.getWeapon() != null ? p.getWeapon().getCurrAngle() : 0f;
    }
    
    /**
     * Missiles use their explosion color first; otherwise the projectile spec's core color is
     * used, and white if neither is set.
     */
    private Color getCoreColor(DamagingProjectileAPI p) {
        // Check if it's a missile and get its spec
        if (p instanceof MissileAPI) {
            MissileSpecAPI missileSpec = ((MissileAPI) p).getSpec();
            if (missileSpec != null) {
                Color explosionColor = missileSpec.getExplosionColor();
                if (explosionColor != null) {
                    return explosionColor;
                }
            }
        }
        
        // Try to get color from projectile spec using the API method
        ProjectileSpecAPI spec = p.getProjectileSpec();
        if (spec != null) {
            Color coreColor = spec.getCoreColor();
            if (coreColor != null) {
                return coreColor;
            }
        }
        return Color.WHITE;
    }
    
    /**
     * Missiles always get white; other projectiles use the spec's fringe color, with a fixed warm
     * color when it is missing.
     */
    private Color getFringeColor(DamagingProjectileAPI p) {
        if (p instanceof MissileAPI) {
            // Always use white for missiles
            return Color.WHITE;
        }
        
        // Try to get color from projectile spec using the API method
        ProjectileSpecAPI spec = p.getProjectileSpec();
        if (spec != null) {
            Color fringeColor = spec.getFringeColor();
            if (fringeColor != null) {
                return fringeColor;
            }
        }
        return new Color(255, 200, 100);
    }
}
