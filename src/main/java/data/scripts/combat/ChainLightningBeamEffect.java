/*
 * Turns a fully bright beam into periodic chains of EMP arcs. Each frame, advance feeds the beam's
 * DPS duration into a randomised interval. When that interval elapses and a one-in-five failure
 * roll passes, it fires one arc from the beam origin to the beam's damage target, then up to five
 * more hops. Each hop uses findNextTarget to pick the nearest eligible enemy ship or missile near
 * the previous hit, and damage and search range are halved per hop. A flux-based roll decides for
 * every arc whether it pierces shields. The interval and wasZero are the only state carried
 * between frames.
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
 */
public class ChainLightningBeamEffect implements BeamEffectPlugin {
    
    private static final float DAMAGE_MULT = 0.5f;      // 50% damage
    private static final float DAMAGE_HALVING = 0.5f;   // Halve damage each jump
    private static final int MAX_JUMPS = 6;              // Max chain jumps
    private static final float FAIL_CHANCE = 0.20f;      // 20% chance to NOT fire
    
    // Arc visual colors
    private static final Color ARC_CORE = new Color(255, 212, 215);
    private static final Color ARC_FRINGE = new Color(185, 52, 255);
    private static final String ARC_SOUND = "tachyon_lance_emp_impact";
    
    /**
     * Elapses after a randomly chosen span of 1 to 1.5 units of accumulated DPS duration. It is
     * fed only by the dur value computed in advance, never by the frame time amount.
     */
    private IntervalUtil fireInterval = new IntervalUtil(1f, 1.5f);
    /**
     * True when the previous full-brightness frame reported no DPS duration, or when the beam last
     * dropped below full brightness. It starts true so the first qualifying frame counts.
     */
    private boolean wasZero = true;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused() || beam.getSource() == null || beam.getWeapon() == null) return;
        
        if (beam.getBrightness() >= 1f) {
            // First jump from the damage target (where beam hits the ship)
            CombatEntityAPI target = beam.getDamageTarget();
            // With no damage target, the method returns before the interval or wasZero change, so
            // time spent missing never builds toward a firing.
            if (target == null) return;
            
            float dur = beam.getDamage().getDpsDuration();
            // Only a frame whose predecessor had no DPS duration feeds the interval. If two
            // consecutive frames both report 0.1, the first adds 0.1 and the second adds 0.
            if (!wasZero) dur = 0f;
            
            wasZero = beam.getDamage().getDpsDuration() <= 0f;
            
            fireInterval.advance(dur);
            
            // A roll below FAIL_CHANCE spends this firing with no arcs, so on average four in five
            // firings produce a chain.
            if (fireInterval.intervalElapsed()) {
                // 20% chance to fail/not fire
                if (Math.random() < FAIL_CHANCE) return;

                ShipAPI ship = beam.getSource();
                Vector2f from = beam.getFrom();
                // Search radius for the chained hops, halved before each search. A 1000-unit
                // weapon searches 500, then 250, 125, 62.5 and 31.25.
                float remainingRange = beam.getWeapon().getRange();
                // First-arc damage is half the weapon's damage. A 400-damage weapon gives arcs of
                // 200, 100, 50, 25, 12.5 and 6.25 over a full six-arc chain.
                float damage = beam.getWeapon().getDamage().getDamage() * DAMAGE_MULT;
                
                // No damage = no chain
                if (damage <= 0) return;
                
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
                
                // The beam's previous-frame end point is the test point for the first arc's shield
                // check and the start point of the first chained hop.
                Vector2f rayEndPrevFrame = beam.getRayEndPrevFrame();
                
                // Check whether the first arc pierces the target's shield
                boolean piercesShield = false;
                if (target instanceof ShipAPI) {
                    ShipAPI sh = (ShipAPI) target;
                    boolean withinShieldArc = sh.getShield() != null && 
                        sh.getShield().isWithinArc(rayEndPrevFrame);
                    
                    float fluxLevel = sh.getFluxTracker().getFluxLevel();
                    // The chance rises with flux. At 60% flux and a multiplier of 1 it is 0.59,
                    // and below 1% flux it is negative, so the arc never pierces. The roll only
                    // matters if the test point lies inside the shield arc, so a ship without a
                    // shield always gets the plain arc.
                    float chance = (fluxLevel - 0.01f) * 
                        sh.getMutableStats().getDynamic().getValue("shield_pierced_mult");
                    
                    if (withinShieldArc && Math.random() < chance) {
                        piercesShield = true;
                    }
                }
                
                // Spawn EMP arc from ship to first target
                float currentDamage = damage;
                // Arc EMP is the arc's damage times the weapon's EMP-to-damage ratio, floored
                // divisor 1: 300 EMP over 600 damage gives 0.5, so a 200-damage arc carries 100
                // EMP. Thickness is 10 plus 10 times the arc's share of first-arc damage: 20 here,
                // then 15, 12.5 and so on.
                if (piercesShield) {
                    engine.spawnEmpArcPierceShields(
                        ship, from, ship, target,
                        DamageType.ENERGY,
                        currentDamage,
                        currentDamage * empProportion,
                        100000f,
                        ARC_SOUND,
                        10f + 10f * (currentDamage / Math.max(1f, damage)),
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
                        10f + 10f * (currentDamage / Math.max(1f, damage)),
                        arcFringe,
                        arcCore
                    );
                }
                
                // Chain to nearby targets
                int jumps = 1;
                CombatEntityAPI currentSource = target;
                Vector2f currentSourcePos = new Vector2f(rayEndPrevFrame);
                currentDamage *= DAMAGE_HALVING;
                
                // jumps counts arcs already spawned, so at most five hops follow the first arc.
                // The chain also stops once a hop would deal 1 damage or less, or when no target
                // is found.
                while (target != null && currentDamage > 1f && jumps < MAX_JUMPS) {
                    remainingRange *= DAMAGE_MULT; // Halve range each jump
                    // Only the entity just hit is excluded, so a chain can bounce back to a target
                    // hit two hops earlier.
                    CombatEntityAPI next = findNextTarget(currentSourcePos, remainingRange, ship.getOwner(), engine, currentSource);
                    if (next == null) break;
                    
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
                    // The hop deals the damage from before halving. The halved value feeds the
                    // next hop and the loop's stop test.
                    currentDamage *= DAMAGE_HALVING;
                    
                    if (jumpPiercesShield) {
                        engine.spawnEmpArcPierceShields(
                            ship, currentSourcePos, currentSource, target,
                            DamageType.ENERGY,
                            jumpDamage,
                            jumpDamage * empProportion,
                            100000f,
                            ARC_SOUND,
                            10f + 10f * (jumpDamage / Math.max(1f, damage)),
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
                            10f + 10f * (jumpDamage / Math.max(1f, damage)),
                            arcFringe,
                            arcCore
                        );
                    }
                    
                    currentSource = target;
                    // Later hops start at the centre of the entity just hit, not at an impact
                    // point, and that entity anchors the next arc.
                    currentSourcePos = new Vector2f(target.getLocation());
                }
            } 
        } else {
            wasZero = true;
        }
    }
    
    /**
     * Finds the next valid target for chaining from a given position.
     * Skips entities of the given owner and the excluded entity, searches within range.
     */
    private CombatEntityAPI findNextTarget(Vector2f from, float range, int excludeOwner, CombatEngineAPI engine, CombatEntityAPI exclude) {
        // Linear scan for the nearest candidate strictly inside range. Ships and missiles share
        // bestDist, so a closer missile replaces a ship found earlier. On equal distance the first
        // one found stays, and null is returned when nothing qualifies.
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
