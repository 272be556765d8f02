/*
 * Adds extra behavior to a beam weapon every frame. While the beam is at full brightness, it
 * scatters glow particles along its length, adds hard flux to any ship it touches, and marks that
 * ship through LanceDebuffPlugin. On a timer, it rolls whether the hit reached the hull or pierced
 * a shield, with the pierce odds rising with the target's flux level. On success it fires a
 * shield-piercing EMP arc and impact particles at the beam end. advance drives everything and uses
 * spawnBeamParticles as its helper; the only state kept between frames is the two intervals and
 * the wasZero flag.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.plugin.LanceDebuffPlugin;
import data.scripts.util.asihn_Util;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * LanceEffect - Modifies beam behavior for tachyon lances
 */
public class LanceEffect implements BeamEffectPlugin {
    
    // Configuration constants
    private static final float HARD_FLUX_FRACTION = 0.3f;

    // Beam particle effect along the beam path
    private IntervalUtil particleInterval = new IntervalUtil(0.05f, 0.08f);
    /**
     * Number of glow particles spawned each time particleInterval elapses, so roughly 25 to 40
     * particles per second at full brightness.
     */
    private static final int BEAM_PARTICLES_PER_TICK = 2;
    
    // Impact effects
    private IntervalUtil fireInterval = new IntervalUtil(0.5f, 0.8f);
    /**
     * True when the previous frame's damage had no positive DPS duration; it starts true so the
     * first damaging frame can feed fireInterval.
     */
    private boolean wasZero = true;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        // Nothing advances while paused, so intervals and the wasZero flag hold their state until
        // play resumes.
        if (engine == null || engine.isPaused()) return;
        
        // Without a source ship the beam gets no particles, flux or arcs this frame.
        ShipAPI source = beam.getSource();
        if (source == null) {
            return;
        }
        
        // Add subtle beam particles for energy effect
        if (beam.getBrightness() >= 1f) {
            // The interval is only advanced at full brightness, so particles stop while the beam
            // is charging up or fading out.
            particleInterval.advance(amount);
            if (particleInterval.intervalElapsed()) {
                spawnBeamParticles(beam, engine);
            }
        }
        
        // The rest runs only for ships at full brightness; asteroids, missiles and other entities
        // take no extra flux or arcs.
        CombatEntityAPI target = beam.getDamageTarget();
        if (target instanceof ShipAPI && beam.getBrightness() >= 1f) {
            ShipAPI ship = (ShipAPI)target;
            
            // Add hard flux buildup
            float hardFlux = beam.getDamage().getDamage() * HARD_FLUX_FRACTION * amount;
            // The added flux is scaled by frame time, so it builds smoothly: a damage value of
            // 1000 at 0.016 seconds per frame adds 1000 × 0.3 × 0.016 = 4.8 hard flux.
            if (hardFlux > 0) {
                ship.getFluxTracker().increaseFlux(hardFlux, true);
            }
            
            // Mark that this ship was hit by the beam
            LanceDebuffPlugin.markBeamHit(ship);
            
            // Impact effects timing
            float dur = beam.getDamage().getDpsDuration();
            // fireInterval is fed the DPS duration only on a frame whose previous frame had none;
            // every later frame in an unbroken run adds 0, so the timer advances once per new run
            // of damage.
            if (!wasZero) dur = 0;
            // Recorded after the check above, so it affects the next frame, not this one.
            wasZero = beam.getDamage().getDpsDuration() <= 0;
            
            fireInterval.advance(dur);
            if (fireInterval.intervalElapsed()) {
                
                // The shield test uses last frame's ray end, the same point later used for the arc
                // and particles.
                boolean hitShield = target.getShield() != null && target.getShield().isWithinArc(beam.getRayEndPrevFrame());
                // Pierce chance scales with the target's flux level
                float pierceChance = ship.getFluxTracker().getFluxLevel() - 0.01f;
                // A dynamic stat on the target scales the pierce odds: at flux level 0.6 and a
                // multiplier of 1, the chance is 0.59, and at zero flux the chance is below zero,
                // so a shield hit never pierces.
                pierceChance *= ship.getMutableStats().getDynamic().getValue("shield_pierced_mult");
                
                boolean piercedShield = hitShield && Math.random() < pierceChance;
                
                // Hull hits always trigger the effect; shield hits trigger it only when the pierce
                // roll succeeds.
                if (!hitShield || piercedShield) {
                    // Impact point
                    Vector2f point = beam.getRayEndPrevFrame();
                    
                    // EMP/ion damage for electronic systems
                    float emp = beam.getDamage().getFluxComponent() * 0.2f;
                    
                    // Spawn EMP arc that pierces shields
                    engine.spawnEmpArcPierceShields(
                        beam.getSource(), point, beam.getDamageTarget(), beam.getDamageTarget(),
                        DamageType.HIGH_EXPLOSIVE, 
                        beam.getDamage().getDamage() * 0.1f,
                        emp, 
                        100000f, // max range 
                        "tachyon_lance_emp_impact", 
                        beam.getWidth() + 5f, // arc thickness 
                        beam.getFringeColor(),
                        beam.getCoreColor()
                    );
                    
                    // Small additional impact particles
                    Color c = asihn_Util.withAlpha(beam.getCoreColor(), 255);
                    // Fifteen opaque particles burst from the impact point in random directions at
                    // up to 300 speed, each 15 to 40 in size and lasting half a second to a
                    // second.
                    for (int i = 0; i < 15; i++) {
                        Vector2f vel = MathUtils.getRandomPointInCircle(null, 300f);
                        float size = MathUtils.getRandomNumberInRange(15f, 40f);
                        float particleDuration = MathUtils.getRandomNumberInRange(0.5f, 1f);
                        engine.addSmoothParticle(point, vel, size, 1f, particleDuration, c);
                    }
                    
                    // Occasional swirl at the impact point
                    if (Math.random() > HARD_FLUX_FRACTION) {
                        // The random value exceeds 0.3 about 70% of the time, so most triggers
                        // also leave a stationary swirl cloud.
                        engine.addSwirlyNebulaParticle(point, new Vector2f(), 
                            120f, 2f, 0.3f, 0.15f, 0.8f, c, true);
                    }
                }
            }
        }
    }
    
    /**
     * Spawn beam particles at random points along the beam path
     */
    private void spawnBeamParticles(BeamAPI beam, CombatEngineAPI engine) {
        // Particles are placed on the straight segment from the beam origin to last frame's ray
        // end.
        Vector2f start = beam.getFrom();
        Vector2f end = beam.getRayEndPrevFrame();
        
        // Calculate beam length and direction
        float length = Misc.getDistance(start, end);
        // Beams shorter than 10 units get no particles, which also avoids taking a direction
        // between nearly identical points.
        if (length < 10f) return;  // Don't spawn particles for very short beams
        
        // Get color
        Color c = asihn_Util.withAlpha(beam.getCoreColor(), 255);
        
        // Pre-calculate beam direction
        Vector2f direction = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(start, end));
        
        // Each particle lands at a random fraction of the beam length: with length 400 and a roll
        // of 0.25, the point is 100 units from the start along the beam direction.
        for (int i = 0; i < BEAM_PARTICLES_PER_TICK; i++) {
            // Random position along beam
            float alongBeam = (float) Math.random();
            
            // The unit direction is copied before scaling so the shared direction vector stays
            // intact for the next particle.
            Vector2f beamPoint = new Vector2f(direction);
            beamPoint.scale(alongBeam * length);
            // The start is added into beamPoint itself, turning the offset into a world position
            // without another allocation.
            Vector2f.add(start, beamPoint, beamPoint);
            
            // Random offset around the beam point
            Vector2f particlePoint = MathUtils.getRandomPointInCircle(beamPoint, beam.getWidth() * 0.5f);
            
            // Slow random drift
            Vector2f vel = MathUtils.getRandomPointInCircle(null, 50f);
            
            // Small, short-lived particles that jitter within half the beam width and drift at up
            // to 50 speed give the glow along the beam.
            float size = MathUtils.getRandomNumberInRange(8f, 16f);
            float duration = MathUtils.getRandomNumberInRange(0.3f, 0.6f);
            engine.addSmoothParticle(particlePoint, vel, size, 1f, duration, c);
        }
    }
    
}
