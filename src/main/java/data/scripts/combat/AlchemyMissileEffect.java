/*
 * Drives a weapon's visuals and secondary damage on every combat frame. advance first draws
 * converging particles and harmless arcs at the muzzle while the weapon charges. It then finds
 * this weapon's new projectiles in the engine list and records their damage in tracked, and
 * throttles nearest-enemy EMP arcs from each live shot. Finally, once a frame whichever mount runs
 * first, it ticks every SlowAura in the static ACTIVE_AURAS list. AlchemyOnHitEffect fills two
 * shared static collections that are read here: the auras in ACTIVE_AURAS, and projectile identity
 * hashes in HIT_FLAGS, which decide whether a shot leaving play gets the fade explosion.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

/**
 * Alchemy weapon.
 *
 * Charge-up: particles converge toward the muzzle and small EMP arcs spark around
 * the barrel while the weapon is charging.
 *
 * While a shot is alive, it emits EMP arcs to nearby enemies (damage scaled from shot).
 * A tracked shot that ends without hitting produces a fade explosion.
 *
 * On-hit: explosions and the SlowAura are started by AlchemyOnHitEffect; the auras are ticked here.
 */
public class AlchemyMissileEffect implements EveryFrameWeaponEffectPlugin {

    // ── Fallback color if weapon glow color is missing ──
    private static final Color FALLBACK_ARC_COLOR = new Color(126, 19, 255, 200);

    // ── Charge-up particle field ─────────────────────────────────────────────
    private static final float CHARGE_PARTICLE_SIZE = 10f;
    private static final float CHARGE_PARTICLE_DURATION = 0.5f;
    private static final float CHARGE_PARTICLE_SPEED = 50f;
    /**
     * Multiplied by chargeLevel and truncated, so charge 0.5 yields 3 particles per burst, and any
     * charge below about 0.17 still yields the minimum of 1.
     */
    private static final float CHARGE_PARTICLE_COUNT = 6f;       // scaled by charge level
    private static final float CHARGE_RADIUS_MAX = 100f;
    /**
     * Spawn distance is a random 0 to CHARGE_RADIUS_MAX scaled by (1 - chargeLevel), plus this
     * minimum, so the ring closes in from 50–150 at zero charge to exactly 50 at full charge.
     */
    private static final float CHARGE_RADIUS_MIN = 50f;

    /**
     * Randomized 0.03 to 0.05 second period between charge particle bursts; it is an instance
     * field, so each weapon keeps its own cadence.
     */
    private IntervalUtil chargeParticleInterval = new IntervalUtil(0.03f, 0.05f);

    // ── Charge-up random arcs ────────────────────────────────────────────────
    private static final int   CHARGE_ARC_COUNT = 2;
    private static final float CHARGE_ARC_RADIUS_MIN = 60f;
    private static final float CHARGE_ARC_RADIUS_MAX = 140f;
    private static final float CHARGE_ARC_WIDTH = 8f;
    // Optional charge-up sound; leave null for silent.
    private static final String CHARGE_ARC_SOUND = null;

    private IntervalUtil chargeArcInterval = new IntervalUtil(0.05f, 0.1f);

    // ── In-flight arc trail ──────────────────────────────────────────────────
    private static final float ARC_RANGE         = 400f;
    /**
     * empDmg is baseDamage times 0.3 and dmg is empDmg times 0.5, so a shot with 1000 base damage
     * gives arcs of 300 EMP and 150 damage; aura arcs use the same pair of multipliers.
     */
    private static final float ARC_EMP_DAMAGE_MULT   = 0.3f;
    private static final float ARC_ENERGY_DAMAGE_MULT = 0.5f;
    /**
     * Each tracked shot arcs at most once per 1/3 second, and the timer keeps its remainder so a
     * long frame does not lose time.
     */
    private static final float MAX_ARCS_PER_SECOND = 3f;
    private static final String ARC_SOUND = "tachyon_lance_emp_impact";
    private static final float ARC_WIDTH = 12f;

    // ── Fade explosion (non-impact expiry or blocked death) ──────────────────
    private static final float FADE_EXPLOSION_RADIUS   = 80f;
    private static final float FADE_EXPLOSION_DURATION = 0.4f;

    // ── SlowAura (one per hit) ───────────────────────────────────────────────
    private static final float SLOW_AURA_RADIUS = 400f;
    /**
     * Applied as a multiplier to max speed, acceleration and deceleration of enemy ships inside
     * SLOW_AURA_RADIUS, so a top speed of 300 becomes 120 until the aura ends.
     */
    private static final float SLOW_MULT = 0.4f;

    // ── SlowAura: EMP arcs + edge particles ──────────────────────────────────
    private static final int   AURA_EDGE_PARTICLES      = 6;
    private static final float AURA_EDGE_PARTICLE_SIZE  = 15f;
    private static final float AURA_EDGE_PARTICLE_DURATION = 0.8f;
    private static final float AURA_EDGE_INWARD_SPEED   = 40f;
    /** Max random offset (world units) added to SLOW_AURA_RADIUS for edge sparks. */
    private static final float AURA_EDGE_JITTER         = 10f;
    /**
     * Aura arc period in seconds; an 8 second aura allows up to 40 arc attempts, and each one
     * needs a live enemy ship within AURA_ARC_RANGE.
     */
    private static final float AURA_ARC_INTERVAL        = 0.2f;
    private static final float AURA_ARC_WIDTH           = 10f;
    private static final float AURA_ARC_RANGE           = 400f;
    private static final String AURA_ARC_SOUND          = "tachyon_lance_emp_impact";

    // ── Nebula-style burst particles at aura arc origins ─────────────────────
    private static final int NEBULA_PER_ARC_MIN = 1;
    private static final int NEBULA_PER_ARC_MAX = 2;
    private static final float NEBULA_SPREAD = 20f;
    private static final float NEBULA_SIZE_MIN = 20f;
    private static final float NEBULA_SIZE_MAX = 45f;
    private static final float NEBULA_END_MULT = 2f;
    private static final float NEBULA_RAMP_UP = 0.3f;
    private static final float NEBULA_DUR_MIN = 1.2f;
    private static final float NEBULA_DUR_MAX = 1.8f;
    private static final int NEBULA_ALPHA = 90;

    // ────────────────────────────────────────────────────────────────────────
    // Internal state
    // ────────────────────────────────────────────────────────────────────────
    private static class ProjectileData {
        /**
         * Read once when the shot is first seen; arc damage is derived from this stored value, not
         * from the projectile's later value.
         */
        float baseDamage;
        /**
         * Seconds accumulated toward the next trail arc; it starts at 0, so the first arc comes a
         * third of a second after discovery.
         */
        float arcTimer;
    }

    /**
     * Live shots of this weapon instance, keyed by projectile identity. Entries are added in step
     * 1 of advance and removed only when the shot leaves play or starts fading.
     */
    private final Map<DamagingProjectileAPI, ProjectileData> tracked = new HashMap<>();
    /**
     * Ammo seen on the previous frame; it stays -1 until the first advance, so the first frame
     * never counts as a shot.
     */
    private int lastAmmo = -1;

    // ────────────────────────────────────────────────────────────────────────
    // SlowAura state, shared across weapon instances
    // ────────────────────────────────────────────────────────────────────────
    public static class SlowAura {
        /**
         * Stat modifier key; the same id both applies and later removes the slow on every ship, so
         * it must differ between auras.
         */
        public String                    id;
        public Vector2f                  location;
        public int                       owner;
        /**
         * Seconds left, decremented by each updateSlowAuras call; the aura is removed on the tick
         * it reaches 0 or below.
         */
        public float                     remaining;
        /**
         * Ships already slowed, so the multiplier is applied once per ship and can be undone on
         * expiry even after a ship has left the radius.
         */
        public Set<ShipAPI>              affected   = new HashSet<>();
        /**
         * proj gates the edge particles and source gates the arcs; a null in either turns off only
         * that effect.
         */
        public DamagingProjectileAPI     proj;
        public ShipAPI                   source;
        public float                     arcTimer;
        public float                     baseDamage;
        public Color                     arcColor;
    }

    /**
     * Filled by AlchemyOnHitEffect.onHit and drained only in updateSlowAuras when an aura expires.
     */
    public static final List<SlowAura> ACTIVE_AURAS = new ArrayList<>();
    /** Custom data key holding the battle time of the frame in which the auras were last ticked. */
    private static final String AURA_TICK_KEY = "asihn_alchemy_aura_tick";

    // ────────────────────────────────────────────────────────────────────────
    // advance
    // ────────────────────────────────────────────────────────────────────────
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Returning while paused also freezes the ammo comparison, the charge intervals and the
        // aura timers.
        if (engine.isPaused()) return;

        // ── 0. Charge-up visuals while the weapon is charging ────────────────
        float chargeLevel = weapon.getChargeLevel();
        boolean firing = weapon.isFiring();

        // A change in ammo between frames is taken as a shot leaving the barrel and suppresses
        // charge visuals for that frame; for example, lastAmmo 5 and ammo 4 gives notJustFired
        // false.
        int ammo = weapon.getAmmo();
        boolean notJustFired = (ammo == lastAmmo || lastAmmo < 0);
        boolean isCharging = chargeLevel > 0f && firing && notJustFired;
        // Updated before any other work, so the next frame compares against this frame's count.
        lastAmmo = ammo;

        if (isCharging) {
            // 1. Spawn converging particles on a circle around the muzzle.
            chargeParticleInterval.advance(amount);
            if (chargeParticleInterval.intervalElapsed()) {
                Color baseWeaponColor = getWeaponGlowColor(weapon);
                Vector2f wLoc = weapon.getFirePoint(0);
                int particleCount = Math.max(1, (int)(CHARGE_PARTICLE_COUNT * chargeLevel));
                for (int i = 0; i < particleCount; i++) {
                    float dist  = MathUtils.getRandomNumberInRange(0f, CHARGE_RADIUS_MAX) * (1f - chargeLevel) + CHARGE_RADIUS_MIN;
                    float angle = MathUtils.getRandomNumberInRange(0f, 360f);
                    Vector2f loc = MathUtils.getPointOnCircumference(wLoc, dist, angle);
                    // Velocity points from the spawn point back to the muzzle and grows with
                    // charge, so particles converge faster as charge rises.
                    Vector2f vel = Vector2f.sub(wLoc, loc, new Vector2f());
                    vel.normalise();
                    vel.scale(CHARGE_PARTICLE_SPEED * chargeLevel);
                    // Clamped to 0–255 so the colour always gets a valid alpha; particles spawned
                    // nearer CHARGE_RADIUS_MIN come out brighter, from 50 at distance 150 to 255 at
                    // distance 50.
                    int alpha = Math.max(0, Math.min(255, (int)(50f + (1f - (dist - CHARGE_RADIUS_MIN) / CHARGE_RADIUS_MAX) * 205f)));
                    engine.addSmoothParticle(loc, vel, CHARGE_PARTICLE_SIZE, 0.9f, CHARGE_PARTICLE_DURATION,
                            asihn_Util.withAlpha(baseWeaponColor, alpha));
                }
            }

            // 2. Occasional EMP arcs sparking around the barrel while charging.
            chargeArcInterval.advance(amount);
            if (CHARGE_ARC_COUNT > 0 && chargeArcInterval.intervalElapsed()) {
                Color baseWeaponColor = getWeaponGlowColor(weapon);
                Color fringeColor = asihn_Util.withAlpha(baseWeaponColor, 180);
                Color coreColor   = asihn_Util.withAlpha(baseWeaponColor, 255);
                Vector2f wLoc = weapon.getFirePoint(0);
                ShipAPI shipRef   = weapon.getShip();
                // 2 times chargeLevel truncates to 1 for any charge below full, so a second arc
                // per burst appears only at charge 1.
                int spawnCount = Math.max(1, (int)(CHARGE_ARC_COUNT * chargeLevel));
                for (int i = 0; i < spawnCount; i++) {
                    Vector2f aPt = MathUtils.getPointOnCircumference(
                            wLoc,
                            MathUtils.getRandomNumberInRange(CHARGE_ARC_RADIUS_MIN, CHARGE_ARC_RADIUS_MAX),
                            MathUtils.getRandomNumberInRange(0f, 360f));
                    // Zero damage and zero EMP: the arc runs from a random point 60–140 units out
                    // back to the muzzle purely as a visual, and its 9999 range keeps it from
                    // being cut short.
                    engine.spawnEmpArc(shipRef, aPt, new SimpleEntity(aPt), new SimpleEntity(wLoc),
                            DamageType.ENERGY, 0f, 0f, 9999f,
                            CHARGE_ARC_SOUND, CHARGE_ARC_WIDTH, fringeColor, coreColor);
                }
            }
        }

        // ── 1. Discover newly-fired shots from this weapon ───────────────────
        for (DamagingProjectileAPI proj : engine.getProjectiles()) {
            // Only projectiles whose weapon is this exact instance are claimed, so each mount of
            // the weapon tracks its own shots.
            if (proj.getWeapon() != weapon) continue;
            if (!engine.isEntityInPlay(proj) || proj.isFading()) continue;
            // Shots that are already tracked keep their original baseDamage and arc timer.
            if (tracked.containsKey(proj)) continue;

            ProjectileData data = new ProjectileData();
            data.baseDamage = proj.getDamageAmount();
            data.arcTimer   = 0f;
            tracked.put(proj, data);
        }

        // ── 2. Update tracked shots ──────────────────────────────────────────
        Iterator<Map.Entry<DamagingProjectileAPI, ProjectileData>> iter = tracked.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<DamagingProjectileAPI, ProjectileData> entry = iter.next();
            DamagingProjectileAPI proj = entry.getKey();
            ProjectileData data = entry.getValue();

            // Shot is gone or fading: stop tracking it.
            if (!engine.isEntityInPlay(proj) || proj.isFading()) {
                // If AlchemyOnHitEffect already fired for this projectile, skip fade VFX.
                int objHash = System.identityHashCode(proj);
                // remove returns true only when onHit flagged this projectile, and it consumes the
                // flag; otherwise the shot expired or faded without a hit and gets the smaller
                // fade explosion.
                if (!AlchemyOnHitEffect.HIT_FLAGS.remove(objHash)) {
                    // Non-impact end — fallback fade explosion
                    spawnFadeExplosion(proj.getLocation(), proj, engine);
                }
                // SlowAura intentionally NOT started here.
                iter.remove();
                continue;
            }

            // Still in flight — throttled arc trail
            data.arcTimer += amount;
            float arcInterval = 1f / MAX_ARCS_PER_SECOND;
            if (data.arcTimer >= arcInterval) {
                // Subtracting rather than zeroing keeps the leftover time; at most one arc is
                // spawned per shot per frame.
                data.arcTimer -= arcInterval;
                trySpawnArc(proj, data, weapon, engine);
            }
        }

        // ── 3. Update SlowAuras ──────────────────────────────────────────────
        // Every mount of the weapon advances its own instance, so the shared auras are ticked only
        // by the first one to run in each frame of this battle.
        Float now = engine.getTotalElapsedTime(false);
        if (!now.equals(engine.getCustomData().put(AURA_TICK_KEY, now))) updateSlowAuras(engine, amount);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Arc trail: tracked shot → nearest enemy within range
    // ────────────────────────────────────────────────────────────────────────
    /** Arc color from the weapon spec (glow), then missile explosion / projectile core, then fallback. */
    private Color getArcColor(WeaponAPI weapon, DamagingProjectileAPI proj) {
        if (weapon != null && weapon.getSpec() != null) {
            Color g = weapon.getSpec().getGlowColor();
            // A colour with alpha 0 is treated as missing, so the search falls through to the next
            // source.
            if (g != null && g.getAlpha() > 0) return g;
        }
        if (proj != null) {
            if (proj instanceof MissileAPI) {
                MissileSpecAPI ms = ((MissileAPI) proj).getSpec();
                if (ms != null) {
                    Color e = ms.getExplosionColor();
                    if (e != null && e.getAlpha() > 0) return e;
                }
            }
            ProjectileSpecAPI ps = proj.getProjectileSpec();
            if (ps != null) {
                Color c = ps.getCoreColor();
                if (c != null && c.getAlpha() > 0) return c;
            }
        }
        return FALLBACK_ARC_COLOR;
    }

    /** Weapon glow color for charge-up visuals. */
    private Color getWeaponGlowColor(WeaponAPI weapon) {
        // Passing a null projectile limits the search to the weapon glow and the fallback colour.
        return getArcColor(weapon, null);
    }

    private void trySpawnArc(DamagingProjectileAPI proj, ProjectileData data, WeaponAPI weapon, CombatEngineAPI engine) {
        ShipAPI source = proj.getSource();
        // The arc needs an owning ship as its damage source, so shots without one never arc.
        if (source == null) return;

        // The projectile's owner, not the weapon's, decides which side counts as enemy.
        CombatEntityAPI target = findNearestEnemy(proj.getLocation(), ARC_RANGE, proj.getOwner(), engine);
        if (target == null) return;

        float empDmg = data.baseDamage * ARC_EMP_DAMAGE_MULT;
        float dmg    = empDmg * ARC_ENERGY_DAMAGE_MULT;
        Color arc = getArcColor(weapon, proj);
        Color fringeColor = asihn_Util.withAlpha(arc, 180);
        Color coreColor   = asihn_Util.withAlpha(arc, 255);

        // The arc is anchored to the moving projectile and given 9999 range, so it always reaches
        // a target that findNearestEnemy found within ARC_RANGE.
        engine.spawnEmpArc(
            source,
            proj.getLocation(),
            proj,
            target,
            DamageType.ENERGY,
            dmg,
            empDmg,
            9999f,
            ARC_SOUND,
            ARC_WIDTH,
            fringeColor,
            coreColor
        );
    }

    /**
     * Scans ships first, then missiles, and keeps the strictly closest target within range, so an
     * equally distant missile never replaces a ship; returns null when nothing qualifies.
     */
    private CombatEntityAPI findNearestEnemy(Vector2f from, float range, int ownerSide, CombatEngineAPI engine) {
        CombatEntityAPI best   = null;
        float           bestDist = Float.MAX_VALUE;

        for (ShipAPI ship : engine.getShips()) {
            if (ship.getOwner() == ownerSide) continue;
            // Hulks and dead ships are skipped so arcs are not spent on wrecks.
            if (ship.isHulk() || !ship.isAlive()) continue;
            float d = MathUtils.getDistance(from, ship.getLocation());
            if (d <= range && d < bestDist) { bestDist = d; best = ship; }
        }
        for (MissileAPI missile : engine.getMissiles()) {
            if (missile.getOwner() == ownerSide) continue;
            if (missile.isFading() || missile.isExpired()) continue;
            float d = MathUtils.getDistance(from, missile.getLocation());
            if (d <= range && d < bestDist) { bestDist = d; best = missile; }
        }
        return best;
    }

    // ────────────────────────────────────────────────────────────────────────
    // SlowAura arcs
    // ────────────────────────────────────────────────────────────────────────
    private void trySpawnAuraArc(SlowAura aura, CombatEngineAPI engine) {
        // Only ships are candidates here, unlike the trail arcs, and distance is measured from the
        // aura centre.
        ShipAPI  target   = null;
        float    bestDist = Float.MAX_VALUE;
        for (ShipAPI ship : engine.getShips()) {
            if (ship.getOwner() == aura.owner) continue;
            if (ship.isHulk() || !ship.isAlive()) continue;
            float d = MathUtils.getDistance(aura.location, ship.getLocation());
            if (d <= AURA_ARC_RANGE && d < bestDist) { bestDist = d; target = ship; }
        }
        if (target == null) return;

        // The arc starts at a random point anywhere within AURA_ARC_RANGE of the centre, not at
        // the centre itself, and the nebula puffs spawn at that same point.
        Vector2f arcPoint = MathUtils.getRandomPointInCircle(aura.location, AURA_ARC_RANGE);
        float empDmg = aura.baseDamage * ARC_EMP_DAMAGE_MULT;
        float dmg    = empDmg * ARC_ENERGY_DAMAGE_MULT;
        Color auraColor = aura.arcColor != null ? aura.arcColor : FALLBACK_ARC_COLOR;
        Color fringeColor = asihn_Util.withAlpha(auraColor, 180);
        Color coreColor = asihn_Util.withAlpha(auraColor, 255);

        // Shield-piercing variant with range 100000, so the arc reaches the chosen target from
        // wherever arcPoint landed.
        engine.spawnEmpArcPierceShields(aura.source, arcPoint, new SimpleEntity(arcPoint), target,
                DamageType.ENERGY, dmg, empDmg, 100000f,
                AURA_ARC_SOUND, AURA_ARC_WIDTH, fringeColor, coreColor);

        // Inclusive range, giving 1 or 2 puffs per arc.
        int n = MathUtils.getRandomNumberInRange(NEBULA_PER_ARC_MIN, NEBULA_PER_ARC_MAX);
        asihn_Util.spawnNebulaParticles(engine, arcPoint, NEBULA_SPREAD, n,
                NEBULA_SIZE_MIN, NEBULA_SIZE_MAX, NEBULA_END_MULT, NEBULA_RAMP_UP,
                1f, NEBULA_DUR_MIN, NEBULA_DUR_MAX,
                asihn_Util.withAlpha(auraColor, NEBULA_ALPHA));
    }

    // ────────────────────────────────────────────────────────────────────────
    // Shared helpers
    // ────────────────────────────────────────────────────────────────────────
    private void spawnFadeExplosion(Vector2f loc, DamagingProjectileAPI proj, CombatEngineAPI engine) {
        // Nothing spawns when the location or the projectile is missing.
        if (loc == null || proj == null) return;
        // A null weapon skips the glow colour, so the fade explosion takes the missile explosion
        // colour or the projectile core colour first.
        Color arc = getArcColor(null, proj);
        engine.spawnExplosion(
                loc,
                new Vector2f(),
                arc,
                FADE_EXPLOSION_RADIUS,
                FADE_EXPLOSION_DURATION
        );
    }

    // ────────────────────────────────────────────────────────────────────────
    // SlowAura tick – animation + slow targets
    // ────────────────────────────────────────────────────────────────────────
    private void updateSlowAuras(CombatEngineAPI engine, float dt) {
        Iterator<SlowAura> it = ACTIVE_AURAS.iterator();
        while (it.hasNext()) {
            SlowAura aura = it.next();
            // The decrement comes first, so an aura created with 8 seconds lasts 8 seconds of
            // summed frame time.
            aura.remaining -= dt;
            Color auraColor = aura.arcColor != null ? aura.arcColor : FALLBACK_ARC_COLOR;

            // EMP arcs and edge particles while the aura is alive
            if (aura.remaining > 0) {
                // Arcs need a source ship; without one the aura still slows ships but never arcs.
                if (aura.source != null) {
                    aura.arcTimer += dt;
                    if (aura.arcTimer >= AURA_ARC_INTERVAL) {
                        aura.arcTimer -= AURA_ARC_INTERVAL;
                        trySpawnAuraArc(aura, engine);
                    }
                }
                if (aura.proj != null) {
                    Color fringe = asihn_Util.withAlpha(auraColor, 180);
                    for (int i = 0; i < AURA_EDGE_PARTICLES; i++) {
                        float a = MathUtils.getRandomNumberInRange(0f, 360f);
                        // Edge sparks spawn on a ring 390 to 410 units from the centre and drift
                        // inward at 40 units per second, outlining the slow radius.
                        float dist = SLOW_AURA_RADIUS + MathUtils.getRandomNumberInRange(-AURA_EDGE_JITTER, AURA_EDGE_JITTER);
                        Vector2f loc = MathUtils.getPointOnCircumference(aura.location, dist, a);
                        Vector2f vel = Vector2f.sub(aura.location, loc, new Vector2f());
                        vel.normalise();
                        vel.scale(AURA_EDGE_INWARD_SPEED);
                        engine.addSmoothParticle(loc, vel, AURA_EDGE_PARTICLE_SIZE, 1f, AURA_EDGE_PARTICLE_DURATION, fringe);
                    }
                }
            }

            // Slowing runs even on the final tick, so a ship entering on that frame is slowed and
            // then restored just below.
            for (ShipAPI ship : engine.getShips()) {
                if (ship.getOwner() == aura.owner) continue;
                if (ship.isHulk()     || !ship.isAlive())    continue;
                // Ships are checked only on entry; leaving the radius does not lift the slow,
                // which lasts until the aura expires.
                if (MathUtils.getDistance(aura.location, ship.getLocation()) > SLOW_AURA_RADIUS) continue;
                if (!aura.affected.contains(ship)) {
                    ship.getMutableStats().getMaxSpeed().modifyMult(aura.id, SLOW_MULT);
                    ship.getMutableStats().getAcceleration().modifyMult(aura.id, SLOW_MULT);
                    ship.getMutableStats().getDeceleration().modifyMult(aura.id, SLOW_MULT);
                    aura.affected.add(ship);
                }
            }

            // unmodify with this aura's id removes only this aura's multipliers, so slows from
            // other auras on the same ship stay in place.
            if (aura.remaining <= 0f) {
                for (ShipAPI ship : aura.affected) {
                    if (ship == null) continue;
                    ship.getMutableStats().getMaxSpeed().unmodify(aura.id);
                    ship.getMutableStats().getAcceleration().unmodify(aura.id);
                    ship.getMutableStats().getDeceleration().unmodify(aura.id);
                }
                // Removing through the iterator lets the loop drop expired auras while it walks
                // the shared list.
                it.remove();
            }
        }
    }
}
