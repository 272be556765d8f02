/*
 * Raises the ship's time multiplier, speed and turning while its system charges in or is active.
 * It also pushes nearby ships outward and brakes enemy projectiles within fixed radii. Each frame,
 * apply draws jitter and engine glow in every state and adds a timed ring of particles. Except
 * while fading out, it then sets stat modifiers keyed by id and edits other objects' velocities
 * directly, scaled by frame time. unapply clears the modifiers under the same id.
 */
package data.scripts.shipsystems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Iterator;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class RepulsionPlasmaJetsStats extends BaseShipSystemScript {

    public static float SPEED_BONUS = 125f;
    public static float TURN_BONUS = 20f;

    public static float RANGE = 600f;
    /**
     * Ship push strength per second before mass, type, distance and effect scaling; MASS_SCALE is
     * the mass at which that push is halved.
     */
    public static float SHIP_FORCE = 1200f;
    public static float MASS_SCALE = 500f;
    public static float FIGHTER_MULT = 0.6f;
    public static float SHIP_MULT = 1.0f;

    /**
     * Projectile braking counterparts; MAX_PROJ_PUSH caps the speed one projectile can lose in one
     * frame.
     */
    public static float PROJ_RANGE = 800f;
    public static float PROJ_FORCE = 1200f;
    public static float MAX_PROJ_PUSH = 100f;
    public static float MISSILE_MULT = 0.25f;
    public static float PROJ_MASS_SCALE = 200f;

    public static float MAX_TIME_MULT = 2f;

    public static final Color JITTER_COLOR = new Color(30, 60, 180, 55);
    public static final Color JITTER_UNDER_COLOR = new Color(20, 50, 170, 155);
    public static final Color ENGINE_COLOR = new Color(60, 120, 255, 200);

    private static final Color BOUNDARY_PARTICLE_COLOR = new Color(120, 200, 255, 220);
    private static final int BOUNDARY_PARTICLE_COUNT = 320;
    private static final float BOUNDARY_PARTICLE_SIZE = 13f;
    private static final float BOUNDARY_PARTICLE_DURATION = 0.25f;

    /**
     * Kept across frames, so a ring spawns once per 0.15 s of unpaused IN or ACTIVE time rather
     * than every frame.
     */
    private IntervalUtil boundaryParticleInterval = new IntervalUtil(0.15f, 0.15f);

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) return;

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine.isPaused()) return;

        float amount = engine.getElapsedInLastFrame();
        // Falls back to 1/60 s so pushes and the particle timer still progress when the engine
        // reports no elapsed time.
        if (amount <= 0f) amount = 0.016666668f;

        float jitterLevel = effectLevel;
        float jitterRange = 0f;
        float maxRangeBonus = 8f;
        if (state == State.IN) {
            // Dividing by the reciprocal multiplies by the charge-up duration, e.g. 0.5 s
            // charge-up at effect 0.4 gives 0.2; clamped so alpha never exceeds full.
            jitterLevel = effectLevel / (1f / ship.getSystem().getChargeUpDur());
            if (jitterLevel > 1f) jitterLevel = 1f;
            jitterRange = jitterLevel * maxRangeBonus;
        } else if (state == State.ACTIVE) {
            jitterLevel = 1f;
            jitterRange = maxRangeBonus;
        } else if (state == State.OUT) {
            jitterRange = jitterLevel * maxRangeBonus;
        }
        float jitterAlpha = (float) Math.sqrt(jitterLevel);
        ship.setJitter(this, JITTER_COLOR, jitterAlpha, 3, 0f, 0f + jitterRange);
        ship.setJitterUnder(this, JITTER_UNDER_COLOR, jitterAlpha, 25, 0f, 7f + jitterRange);
        ship.getEngineController().fadeToOtherColor(this, ENGINE_COLOR, new Color(0, 0, 0, 0), effectLevel, 0.5f);
        ship.getEngineController().extendFlame(this, 0.5f * effectLevel, 0.5f * effectLevel, 0.5f * effectLevel);

        if (state != State.OUT) {
            boundaryParticleInterval.advance(amount);
            if (boundaryParticleInterval.intervalElapsed()) {
                spawnBoundaryParticles(ship, engine, effectLevel);
            }
        }

        // Stat modifiers are not touched during OUT, so the last values set stay until unapply,
        // and no pushes happen while fading.
        if (state == State.OUT) return;

        float easedEffect = effectLevel * effectLevel;
        // Squared easing: effect 0.5 gives 1.25, full effect gives 2.
        float timeMult = 1f + (MAX_TIME_MULT - 1f) * easedEffect;
        stats.getTimeMult().modifyMult(id, timeMult);

        stats.getMaxSpeed().modifyFlat(id, SPEED_BONUS * effectLevel);
        stats.getAcceleration().modifyPercent(id, SPEED_BONUS * 3f * effectLevel);
        stats.getDeceleration().modifyPercent(id, SPEED_BONUS * 3f * effectLevel);
        stats.getTurnAcceleration().modifyFlat(id, TURN_BONUS * effectLevel);
        stats.getTurnAcceleration().modifyPercent(id, TURN_BONUS * 5f * effectLevel);
        stats.getMaxTurnRate().modifyFlat(id, 15f * effectLevel);
        stats.getMaxTurnRate().modifyPercent(id, 100f * effectLevel);

        Vector2f center = ship.getLocation();

        // Square query of side twice the range; the edge-distance test below trims it to ships
        // whose collision circle reaches within RANGE.
        @SuppressWarnings("unchecked")
        Iterator<Object> grid = engine.getAllObjectGrid().getCheckIterator(center, RANGE * 2f, RANGE * 2f);
        while (grid.hasNext()) {
            Object o = grid.next();
            if (o == ship || !(o instanceof ShipAPI)) continue;
            ShipAPI other = (ShipAPI) o;

            float mass = other.getMass();
            if (mass <= 0f) continue;

            float dist = Misc.getDistance(center, other.getLocation());
            // Measured to the other ship's collision edge, so large ships are reached from farther
            // away; it goes negative when that circle covers the center, giving normalizedDist
            // above 1 since only the lower bound is clamped.
            float edgeDist = dist - other.getCollisionRadius();
            if (edgeDist > RANGE) continue;

            float normalizedDist = 1f - (edgeDist / RANGE);
            if (normalizedDist < 0f) normalizedDist = 0f;

            float typeMult = other.isFighter() ? FIGHTER_MULT : SHIP_MULT;

            // Mass 500 gives 0.5, mass 1500 gives 0.25.
            float massResistance = 1f / (1f + mass / MASS_SCALE);

            // At full effect, mass 500, edge halfway out and a 1/60 s frame: 1200 × 0.5 × 1 × 1 ×
            // 0.5 / 60 = 5 added to velocity, pointing from this ship's center to the other's.
            float push = SHIP_FORCE * massResistance * typeMult * easedEffect * normalizedDist * amount;
            Vector2f pushDir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(center, other.getLocation()));
            pushDir.scale(push);
            Vector2f velOther = other.getVelocity();
            velOther.x += pushDir.x;
            velOther.y += pushDir.y;
        }

        for (DamagingProjectileAPI proj : engine.getProjectiles()) {
            // Uses plain center distance, with no collision radius.
            if (proj.getOwner() == ship.getOwner()) continue;
            if (proj.isFading() || proj.isExpired()) continue;

            float dist = Misc.getDistance(center, proj.getLocation());
            if (dist > PROJ_RANGE) continue;

            float normalizedDist = 1f - (dist / PROJ_RANGE);
            if (normalizedDist < 0f) normalizedDist = 0f;

            float typeMult = (proj instanceof MissileAPI) ? MISSILE_MULT : 1f;

            float mass = proj.getMass();
            // Projectiles reporting no mass count as mass 10, giving resistance about 0.95.
            if (mass <= 0f) mass = 10f;
            float massResistance = 1f / (1f + mass / PROJ_MASS_SCALE);

            float push = PROJ_FORCE * massResistance * typeMult * easedEffect * normalizedDist * amount;
            // Uncapped push is under 1200 × frame time, so the cap binds only on frames longer
            // than about 1/12 s.
            if (push > MAX_PROJ_PUSH) push = MAX_PROJ_PUSH;

            // slow the projectile by pushing against its current heading
            Vector2f projVel = proj.getVelocity();
            // A push larger than the current speed reverses the projectile rather than stopping
            // it.
            if (projVel.length() > 0f) {
                Vector2f oppose = new Vector2f(-projVel.x, -projVel.y);
                oppose.normalise();
                oppose.scale(push);
                Vector2f.add(projVel, oppose, projVel);
            }
        }
    }

    /**
     * Ring radius is RANGE × effectLevel, e.g. 300 at half effect, while the push range stays
     * RANGE; below 10 nothing spawns. Particles copy the ship's velocity so the ring travels with
     * it.
     */
    private void spawnBoundaryParticles(ShipAPI ship, CombatEngineAPI engine, float effectLevel) {
        float radius = RANGE * effectLevel;
        if (radius < 10f) return;

        Vector2f center = ship.getLocation();
        Vector2f shipVel = ship.getVelocity();
        float angleStep = 360f / BOUNDARY_PARTICLE_COUNT;

        for (int i = 0; i < BOUNDARY_PARTICLE_COUNT; i++) {
            float angle = i * angleStep;
            Vector2f pointOnEdge = MathUtils.getPointOnCircumference(center, radius, angle);
            // Brightness swings between 0.4 and 1.0 of effectLevel over time and around the ring
            // via the i × 0.5 phase; each particle lasts 0.25 s against the 0.15 s timer, so
            // successive rings overlap.
            engine.addSmoothParticle(
                    pointOnEdge,
                    new Vector2f(shipVel.x, shipVel.y),
                    BOUNDARY_PARTICLE_SIZE * effectLevel,
                    (0.7f + 0.3f * (float) Math.sin(Global.getCombatEngine().getTotalElapsedTime(false) * 3f + i * 0.5f)) * effectLevel,
                    BOUNDARY_PARTICLE_DURATION,
                    BOUNDARY_PARTICLE_COLOR
            );
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // Clears flat and percent modifiers alike under id, ending values left in place through
        // OUT.
        stats.getTimeMult().unmodify(id);
        stats.getMaxSpeed().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getDeceleration().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getMaxTurnRate().unmodify(id);
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            return new StatusData("time dilation + repulsion field", false);
        }
        return null;
    }
}
