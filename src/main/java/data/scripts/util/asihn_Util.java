/*
 * Static helpers shared by the weapon and on-hit effects: colour alpha, particle bursts (rings,
 * nebula puffs, muzzle cones, shield-hit sprays), a straight-strip flare drawn with zero-damage
 * arcs, and the segment tests that find where a shot enters a ship's shield or hull.
 */
package data.scripts.util;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

public class asihn_Util {

    /** The same colour with the given alpha. */
    public static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * count particles spread evenly around the point, each between inner and outer radius, moving
     * outward at a random speed between speedMin and speedMax.
     */
    public static void spawnRingParticles(CombatEngineAPI engine, Vector2f point, int count, float inner, float outer,
                                          float speedMin, float speedMax, float size, float duration, Color color) {
        for (int i = 0; i < count; i++) {
            float angle = i * 360f / count;
            Vector2f loc = MathUtils.getPointOnCircumference(point, MathUtils.getRandomNumberInRange(inner, outer), angle);
            Vector2f vel = Misc.getUnitVectorAtDegreeAngle(angle);
            vel.scale(MathUtils.getRandomNumberInRange(speedMin, speedMax));
            engine.addSmoothParticle(loc, vel, size, 1f, duration, color);
        }
    }

    /** count still nebula puffs at random points within spread of the point. */
    public static void spawnNebulaParticles(CombatEngineAPI engine, Vector2f point, float spread, int count,
                                            float sizeMin, float sizeMax, float endSizeMult, float rampUp,
                                            float fullBrightness, float durMin, float durMax, Color color) {
        for (int i = 0; i < count; i++) {
            engine.addNebulaParticle(MathUtils.getRandomPointInCircle(point, spread), new Vector2f(),
                    MathUtils.getRandomNumberInRange(sizeMin, sizeMax), endSizeMult, rampUp, fullBrightness,
                    MathUtils.getRandomNumberInRange(durMin, durMax), color);
        }
    }

    /**
     * count particles leaving the point within ±spread degrees of angle, at a random speed, plus
     * the inherited velocity.
     */
    public static void spawnMuzzleConeParticles(CombatEngineAPI engine, Vector2f point, float angle,
                                                Vector2f inheritedVelocity, int count, float spread,
                                                float speedMin, float speedMax, float sizeMin, float sizeMax,
                                                float durMin, float durMax, Color color) {
        for (int i = 0; i < count; i++) {
            Vector2f vel = Misc.getUnitVectorAtDegreeAngle(angle + MathUtils.getRandomNumberInRange(-spread, spread));
            vel.scale(MathUtils.getRandomNumberInRange(speedMin, speedMax));
            Vector2f.add(vel, inheritedVelocity, vel);
            engine.addSmoothParticle(new Vector2f(point), vel, MathUtils.getRandomNumberInRange(sizeMin, sizeMax), 1f,
                    MathUtils.getRandomNumberInRange(durMin, durMax), color);
        }
    }

    /**
     * perSide particles to each side of the projectile's heading, sprayed across it, alternating
     * core and fringe colour.
     */
    public static void spawnShieldHitParticles(CombatEngineAPI engine, Vector2f point, Vector2f projectileVelocity,
                                               Color core, Color fringe, int perSide, float minSpeed, float maxSpeed,
                                               float size, float duration) {
        float heading = Misc.getAngleInDegrees(new Vector2f(), projectileVelocity);
        for (float side : new float[]{heading + 90f, heading - 90f}) {
            for (int i = 0; i < perSide; i++) {
                Vector2f vel = Misc.getUnitVectorAtDegreeAngle(side);
                vel.scale(MathUtils.getRandomNumberInRange(minSpeed, maxSpeed));
                engine.addSmoothParticle(new Vector2f(point), vel, size, 1f, duration, i % 2 == 0 ? core : fringe);
            }
        }
    }

    /**
     * For each angle, a straight strip through the point reaching size each way, drawn as arcs
     * zero-damage arcs between its fixed ends, size x thickness wide, with the colours' alpha
     * scaled by brightness.
     */
    public static void createStraightStripFlare(ShipAPI source, Vector2f point, CombatEngineAPI engine, float brightness,
                                                float size, float thickness, Color fringe, Color core, float[] angles,
                                                int arcs) {
        Color fringeColor = withAlpha(fringe, Math.min(255, (int) (fringe.getAlpha() * brightness)));
        Color coreColor = withAlpha(core, Math.min(255, (int) (core.getAlpha() * brightness)));
        for (float angle : angles) {
            Vector2f end1 = MathUtils.getPointOnCircumference(point, size, angle);
            Vector2f end2 = MathUtils.getPointOnCircumference(point, size, angle + 180f);
            for (int i = 0; i < arcs; i++) {
                engine.spawnEmpArc(source, end1, new SimpleEntity(end1), new SimpleEntity(end2),
                        DamageType.ENERGY, 0f, 0f, 9999f, null, size * thickness, fringeColor, coreColor);
            }
        }
    }

    /**
     * The first point where the segment crosses into the ship's raised shield within its arc, or
     * null.
     */
    public static Vector2f getShieldCollisionPoint(Vector2f from, Vector2f to, ShipAPI ship) {
        ShieldAPI shield = ship.getShield();
        if (shield == null || !shield.isOn()) return null;
        Vector2f entry = getCircleEntry(from, to, shield.getLocation(), shield.getRadius());
        return entry != null && shield.isWithinArc(entry) ? entry : null;
    }

    /**
     * The first point where the segment crosses into the ship's hull (its collision circle), or
     * null; a segment that starts inside crosses nothing.
     */
    public static Vector2f getPreciseCollisionPoint(Vector2f from, Vector2f to, ShipAPI ship) {
        return getCircleEntry(from, to, ship.getLocation(), ship.getCollisionRadius());
    }

    private static Vector2f getCircleEntry(Vector2f from, Vector2f to, Vector2f center, float radius) {
        float dx = to.x - from.x, dy = to.y - from.y;
        float fx = from.x - center.x, fy = from.y - center.y;
        float a = dx * dx + dy * dy;
        float c = fx * fx + fy * fy - radius * radius;
        if (a <= 0f || c <= 0f) return null;
        float b = 2f * (fx * dx + fy * dy);
        float disc = b * b - 4f * a * c;
        if (disc < 0f) return null;
        float t = (-b - (float) Math.sqrt(disc)) / (2f * a);
        if (t < 0f || t > 1f) return null;
        return new Vector2f(from.x + t * dx, from.y + t * dy);
    }
}
