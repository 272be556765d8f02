/*
 * Turns a fully bright beam into periodic chains of EMP arcs, each fired after a DPS-driven random
 * interval and a one-in-five failure roll. If the beam has a damage target, the first arc runs
 * from the beam origin to that target and up to five hops follow. Otherwise findNextTarget picks
 * the nearest enemy within full weapon range, and that target opens a chain of up to six arcs.
 * Every hop halves damage and search range, and a flux-based roll decides per arc whether it
 * pierces shields. The interval and wasZero are the only state kept between frames.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

/**
 * Beam effect that creates chain lightning jumps from the beam damage target.
 * Each jump has 0.5x damage of the previous jump and jumps at half the distance.
 * Without a damage target, the chain starts at the nearest enemy in weapon range.
 */
public class ChainLightningBeamEffectV2 implements BeamEffectPlugin {
    
    private static final float DAMAGE_MULT = 0.5f;      // 50% damage
    private static final float DAMAGE_HALVING = 0.5f;   // Halve damage each jump
    private static final int MAX_JUMPS = 6;              // Max chain jumps
    private static final float FAIL_CHANCE = 0.20f;      // 20% chance to NOT fire
    
    // Arc visual colors
    private static final Color ARC_CORE = new Color(255, 212, 215);
    private static final Color ARC_FRINGE = new Color(185, 52, 255);
    private static final String ARC_SOUND = "tachyon_lance_emp_impact";
    
    /**
     * A random span of 1 to 1.5 units of accumulated DPS duration. It is advanced only by the dur
     * value below, not by the frame time amount.
     */
    private IntervalUtil fireInterval = new IntervalUtil(1f, 1.5f);
    /**
     * True after a full-brightness frame with no DPS duration, or after the beam dimmed. It starts
     * true so the first qualifying frame feeds the interval.
     */
    private boolean wasZero = true;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused() || beam.getSource() == null || beam.getWeapon() == null) return;
        
        // The interval advances whether or not the beam currently has a damage target, so time
        // spent missing still builds toward a firing.
        if (beam.getBrightness() >= 1f) {
            float dur = beam.getDamage().getDpsDuration();
            // Only a frame whose predecessor reported no DPS duration feeds the interval. Two
            // consecutive frames reporting 0.1 add 0.1 and then 0.
            if (!wasZero) dur = 0f;
            
            wasZero = beam.getDamage().getDpsDuration() <= 0f;
            
            fireInterval.advance(dur);
            
            // Once the interval elapses, a roll below FAIL_CHANCE drops this firing entirely, so
            // about four in five firings produce arcs.
            if (fireInterval.intervalElapsed()) {
                // 20% chance to fail/not fire
                if (Math.random() < FAIL_CHANCE) return;

                ShipAPI ship = beam.getSource();
                Vector2f from = beam.getFrom();
                // Search radius, starting at the weapon's full range. Both branches halve it per
                // hop, so a 1000-unit weapon searches 500, 250, 125 and so on after its first
                // target.
                float range = beam.getWeapon().getRange();
                // Damage of the first arc in either branch, half the weapon's damage. With 400
                // weapon damage this is 200, and later arcs carry 100, 50, 25, 12.5 and 6.25.
                float baseDamage = beam.getWeapon().getDamage().getDamage() * DAMAGE_MULT;
                
                // No damage = no chain
                if (baseDamage <= 0) return;
                
                // Calculate EMP proportion from weapon stats
                float empProportion = beam.getWeapon().getDerivedStats().getEmpPerShot() / 
                    Math.max(1f, beam.getWeapon().getDerivedStats().getDamagePerShot());
                
                // Get beam colors for arc
                Color arcCore = beam.getCoreColor();
                Color arcFringe = beam.getFringeColor();
                
                // Fallback colors if beam has none
                if (arcCore == null || arcCore.getAlpha() == 0) {
                    arcCore = ARC_CORE;
                    arcFringe = ARC_FRINGE;
                }
                
                // First jump from the damage target (where beam hits the ship)
                CombatEntityAPI firstTarget = beam.getDamageTarget();
                
                if (firstTarget != null) {
                    // The previous-frame end point of the beam is the shield-test point for the
                    // first arc and the start of the first hop.
                    Vector2f rayEndPrevFrame = beam.getRayEndPrevFrame();
                    CombatEntityAPI target = firstTarget;
                    float remainingRange = range;
                    
                    // Check whether the first arc pierces the target's shield
                    boolean piercesShield = false;
                    if (target instanceof ShipAPI) {
                        ShipAPI sh = (ShipAPI) target;
                        boolean withinShieldArc = sh.getShield() != null && 
                            sh.getShield().isWithinArc(rayEndPrevFrame);
                        
                        float fluxLevel = sh.getFluxTracker().getFluxLevel();
                        // The chance is (flux level minus 0.01) times the ship's
                        // shield_pierced_mult. At 60% flux and multiplier 1 it is 0.59, and below
                        // 1% flux it is negative, so the arc never pierces. The roll only matters
                        // when the test point is inside the shield arc.
                        float chance = (fluxLevel - 0.01f) * 
                            sh.getMutableStats().getDynamic().getValue("shield_pierced_mult");
                        
                        if (withinShieldArc && Math.random() < chance) {
                            piercesShield = true;
                        }
                    }
                    
                    // Spawn EMP arc from ship to first target
                    float currentDamage = baseDamage;
                    // Arc EMP is damage times empProportion, the weapon's EMP over damage with the
                    // divisor floored at 1. Thickness is 10 plus 10 times this arc's share of
                    // baseDamage: 20 for the first arc, then 15, 12.5 and so on.
                    if (piercesShield) {
                        engine.spawnEmpArcPierceShields(
                            ship, from, ship, target,
                            DamageType.ENERGY,
                            currentDamage,
                            currentDamage * empProportion,
                            100000f,
                            ARC_SOUND,
                            10f + 10f * (currentDamage / Math.max(1f, baseDamage)),
                            arcFringe,
                            arcCore
                        );
                    } else {
                        engine.spawnEmpArc(
                            ship, from, ship, target,
                            DamageType.ENERGY,
                            currentDamage,
                            currentDamage * empProportion,
                            100000f,
                            ARC_SOUND,
                            10f + 10f * (currentDamage / Math.max(1f, baseDamage)),
                            arcFringe,
                            arcCore
                        );
                    }
                    
                    // Chain to nearby targets
                    int jumps = 1;
                    CombatEntityAPI currentSource = target;
                    Vector2f currentSourcePos = new Vector2f(rayEndPrevFrame);
                    currentDamage *= DAMAGE_HALVING;
                    
                    // jumps counts arcs already spawned, so at most five hops follow the first
                    // arc. Hops also stop once damage would be 1 or less.
                    while (target != null && currentDamage > 1f && jumps < MAX_JUMPS) {
                        remainingRange *= DAMAGE_MULT; // Halve range each jump
                        // Only the entity just hit is excluded, so the chain may return to one hit
                        // two hops earlier.
                        CombatEntityAPI next = findNextTarget(currentSourcePos, remainingRange, ship.getOwner(), engine, currentSource);
                        // Returning rather than breaking also skips the fallback below, which must
                        // only run when the beam had no damage target.
                        if (next == null) return;
                        
                        target = next;
                        jumps++;
                        
                        // Shield pierce check for this jump
                        boolean jumpPiercesShield = false;
                        if (target instanceof ShipAPI) {
                            ShipAPI sh = (ShipAPI) target;
                            boolean withinShieldArc = sh.getShield() != null && 
                                sh.getShield().isWithinArc(currentSourcePos);
                            
                            float fluxLevel = sh.getFluxTracker().getFluxLevel();
                            float chance = (fluxLevel - 0.01f) * 
                                sh.getMutableStats().getDynamic().getValue("shield_pierced_mult");
                            
                            if (withinShieldArc && Math.random() < chance) {
                                jumpPiercesShield = true;
                            }
                        }
                        
                        // Spawn EMP arc to next target
                        float jumpDamage = currentDamage;
                        // The hop deals the damage from before halving. The halved value drives
                        // the next hop and the loop's stop test.
                        currentDamage *= DAMAGE_HALVING;
                        
                        if (jumpPiercesShield) {
                            engine.spawnEmpArcPierceShields(
                                ship, currentSourcePos, currentSource, target,
                                DamageType.ENERGY,
                                jumpDamage,
                                jumpDamage * empProportion,
                                100000f,
                                ARC_SOUND,
                                10f + 10f * (jumpDamage / Math.max(1f, baseDamage)),
                                arcFringe,
                                arcCore
                            );
                        } else {
                            engine.spawnEmpArc(
                                ship, currentSourcePos, currentSource, target,
                                DamageType.ENERGY,
                                jumpDamage,
                                jumpDamage * empProportion,
                                100000f,
                                ARC_SOUND,
                                10f + 10f * (jumpDamage / Math.max(1f, baseDamage)),
                                arcFringe,
                                arcCore
                            );
                        }
                        
                        currentSource = target;
                        // Later hops start from the centre of the entity just hit, which also
                        // anchors the next arc.
                        currentSourcePos = new Vector2f(target.getLocation());
                    }
                    // Ends the firing so the no-target fallback never runs after a damage-target
                    // chain.
                    return;
                }
                
                // Fallback: no damage target, start at the nearest enemy to the beam origin
                firstTarget = findNextTarget(from, range, ship.getOwner(), engine, null);
                if (firstTarget == null) return;
                
                // Chain from first target
                CombatEntityAPI currentSource = ship;
                Vector2f currentSourcePos = new Vector2f(from);
                CombatEntityAPI currentTarget = firstTarget;
                float jumpDamage = baseDamage;
                int jumps = 0;
                
                while (currentTarget != null && jumpDamage > 1f && jumps < MAX_JUMPS) {
                    jumps++;
                    
                    // Shield pierce check for this jump
                    int pierceCount = 0;
                    if (currentTarget instanceof ShipAPI) {
                        ShipAPI sh = (ShipAPI) currentTarget;
                        boolean withinShieldArc = sh.getShield() != null && 
                            sh.getShield().isWithinArc(currentSourcePos);
                        
                        float fluxLevel = sh.getFluxTracker().getFluxLevel();
                        float chance = (fluxLevel - 0.01f) * 
                            sh.getMutableStats().getDynamic().getValue("shield_pierced_mult");
                        
                        if (withinShieldArc && Math.random() < chance) {
                            pierceCount = 1; // pierces once
                        }
                    }
                    
                    // Spawn EMP arc to this target
                    if (pierceCount > 0) {
                        engine.spawnEmpArcPierceShields(
                            ship, currentSourcePos, currentSource, currentTarget,
                            DamageType.ENERGY,
                            jumpDamage,
                            jumpDamage * empProportion,
                            100000f,
                            ARC_SOUND,
                            10f + 10f * (jumpDamage / Math.max(1f, baseDamage)),
                            arcFringe,
                            arcCore
                        );
                    } else {
                        engine.spawnEmpArc(
                            ship, currentSourcePos, currentSource, currentTarget,
                            DamageType.ENERGY,
                            jumpDamage,
                            jumpDamage * empProportion,
                            100000f,
                            ARC_SOUND,
                            10f + 10f * (jumpDamage / Math.max(1f, baseDamage)),
                            arcFringe,
                            arcCore
                        );
                    }
                    
                    // Prepare for next jump: halve damage and range
                    jumpDamage *= DAMAGE_HALVING;
                    // After a first target found within 1000 units, the next search uses 500, then
                    // 250, 125 and so on.
                    range *= DAMAGE_MULT;
                    
                    // Find next target for the next jump
                    currentSource = currentTarget;
                    currentSourcePos = new Vector2f(currentTarget.getLocation());
                    
                    // Limits are checked before searching, so no search runs once the chain must
                    // stop. With baseDamage 200, six arcs of 200 down to 6.25 fire, then jumps
                    // reaches 6 and the loop ends.
                    if (jumpDamage > 1f && jumps < MAX_JUMPS) {
                        CombatEntityAPI nextTarget = findNextTarget(currentSourcePos, range, ship.getOwner(), engine, currentSource);
                        // No enemy within the halved range ends the chain.
                        if (nextTarget == null) break;
                        currentTarget = nextTarget;
                    } else {
                        break; // Stop if we've hit limits
                    }
                }
            } 
        } else {
            // Dropping below full brightness rearms wasZero so the next bright frame feeds its DPS
            // duration into the interval.
            wasZero = true;
        }
    }
    
    /**
     * Finds the next valid target for chaining from a given position.
     * Skips entities of the given owner and the excluded entity, searches within range.
     */
    private CombatEntityAPI findNextTarget(Vector2f from, float range, int excludeOwner, CombatEngineAPI engine, CombatEntityAPI exclude) {
        // Linear scan keeping the nearest candidate strictly inside range. Ships and missiles
        // share bestDist, so a closer missile replaces a ship found earlier. A tie keeps the first
        // one found, and null means nothing qualified.
        float bestDist = Float.MAX_VALUE;
        CombatEntityAPI best = null;
        
        // Search ships
        for (ShipAPI ship : engine.getShips()) {
            if (ship.getOwner() == excludeOwner) continue;
            if (ship.isHulk()) continue;
            if (ship.isPhased()) continue;
            if (ship == exclude) continue;
            
            float dist = Misc.getDistance(from, ship.getLocation());
            if (dist < range && dist < bestDist) {
                bestDist = dist;
                best = ship;
            }
        }
        
        // Search missiles
        for (MissileAPI missile : engine.getMissiles()) {
            if (missile.getOwner() == excludeOwner) continue;
            if (missile.isFading() || missile.isExpired()) continue;
            if (missile == exclude) continue;
            
            float dist = Misc.getDistance(from, missile.getLocation());
            if (dist < range && dist < bestDist) {
                bestDist = dist;
                best = missile;
            }
        }
        
        return best;
    }
}
