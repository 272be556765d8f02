/*
 * Runs when an alchemy shot hits. It flags the projectile so AlchemyMissileEffect skips its fade
 * explosion, then draws two explosions and two particle rings at the impact point in the weapon's
 * colour. Last, it queues an eight second SlowAura in AlchemyMissileEffect.ACTIVE_AURAS, which
 * that class ticks every frame.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;

import data.scripts.util.asihn_Util;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

/**
 * Explosions and particle rings on hit, plus a SlowAura at the hit location.
 */
public class AlchemyOnHitEffect implements OnHitEffectPlugin {

    private static final Color FALLBACK_ARC_COLOR = new Color(126, 19, 255, 200);

    private static final float HIT_EXPLOSION_RADIUS   = 120f;
    private static final float HIT_EXPLOSION_DURATION = 0.6f;

    // ── Particle scatter at hit location ────────────────────────────────────
    private static final int   HIT_RING_COUNT       = 20;   // particle count per ring
    private static final float HIT_RING_INNER       = 8f;
    private static final float HIT_RING_OUTER       = 20f;
    private static final float HIT_RING_SPEED_MIN   = 200f;
    private static final float HIT_RING_SPEED_MAX   = 500f;
    private static final float HIT_RING_SIZE        = 20f;
    private static final float HIT_RING_DURATION    = 0.6f;
    /**
     * Seconds the aura lasts once queued; with the 0.2 second aura arc interval this allows up to
     * 40 aura arcs.
     */
    private static final float SLOW_AURA_DURATION = 8f;

    // ── Larger secondary explosion ───────────────────────────────────────────
    private static final float DEATH_EXPLOSION_RADIUS   = 250f;
    private static final float DEATH_EXPLOSION_DURATION = 0.9f;

    // ── Shared: projectile ids that already produced hit VFX ──
    public static final Set<Integer> HIT_FLAGS = new HashSet<>();

    @Override
    public void onHit(DamagingProjectileAPI proj, CombatEntityAPI target, Vector2f point,
                      boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        // Returning before the flag is set leaves the projectile unflagged, so it still gets the
        // fade explosion when it leaves play.
        if (proj == null || point == null) return;

        // Mark this projectile so AlchemyMissileEffect knows to skip fallback explosion.
        HIT_FLAGS.add(System.identityHashCode(proj));

        Color arc = getArcColor(proj);

        // ── 1. Core flash ────────────────────────────────────────────────────
        engine.spawnExplosion(point, new Vector2f(), arc, HIT_EXPLOSION_RADIUS, HIT_EXPLOSION_DURATION);

        // ── 2. Omnidirectional particle scatter ──────────────────────────────
        // Inner ring scatter
        asihn_Util.spawnRingParticles(engine, point,
                HIT_RING_COUNT, HIT_RING_INNER, HIT_RING_OUTER,
                HIT_RING_SPEED_MIN, HIT_RING_SPEED_MAX,
                HIT_RING_SIZE, HIT_RING_DURATION,
                asihn_Util.withAlpha(arc, 220));

        // Secondary burst, layered over the smaller core flash.
        engine.spawnExplosion(point, new Vector2f(), arc, DEATH_EXPLOSION_RADIUS, DEATH_EXPLOSION_DURATION);

        // Large ring — wider spread, faster and longer-lived particles
        asihn_Util.spawnRingParticles(engine, point,
                32, 20f, 60f,
                300f, 700f,
                30f, 1.2f,
                asihn_Util.withAlpha(arc, 220));

        // ── 3. SlowAura, attached to the hit location ───────────────────────
        AlchemyMissileEffect.SlowAura aura = new AlchemyMissileEffect.SlowAura();
        // A fresh Object's identity hash gives each aura its own stat modifier key, so overlapping
        // auras stack and expire independently.
        aura.id       = "asihn_alchemy_slow_" + System.identityHashCode(new Object());
        // Copied so the aura keeps a fixed position of its own, independent of the point vector
        // passed in.
        aura.location = new Vector2f(point);
        aura.owner    = proj.getOwner();
        aura.remaining = SLOW_AURA_DURATION;
        aura.proj     = proj;
        aura.source   = proj.getSource();
        aura.arcTimer = 0f;
        // Damage of the projectile that hit; each aura arc carries 0.3 of it as EMP and deals
        // 0.15 of it as damage.
        aura.baseDamage = proj.getDamageAmount();
        aura.arcColor = arc;
        AlchemyMissileEffect.ACTIVE_AURAS.add(aura);
    }

    /** Arc / particle color matches the weapon; fallback if projectile or weapon missing. */
    private Color getArcColor(DamagingProjectileAPI proj) {
        if (proj == null) return FALLBACK_ARC_COLOR;
        // Same priority as AlchemyMissileEffect.getArcColor: weapon glow, then missile explosion
        // colour, then projectile core colour, with alpha 0 treated as absent.
        WeaponAPI weapon = proj.getWeapon();
        if (weapon != null && weapon.getSpec() != null) {
            Color g = weapon.getSpec().getGlowColor();
            if (g != null && g.getAlpha() > 0) return g;
        }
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
        return FALLBACK_ARC_COLOR;
    }
}
