/*
 * Tests the on-hit effects by calling onHit directly against a fresh example battle and reading
 * back the entries the engine recorded for that one hit. Each hit clears the engine's entry list
 * first, so every assertion sees only that hit's arcs, damage, explosions, particles, sounds and
 * text. The static registries of the alchemy effects are emptied before each test. Timed debuffs
 * are checked by advancing the engine frame by frame and reading the enemy's stats, with the
 * engine plugin count showing whether a repeat hit reused the running timer.
 */
package data.scripts.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI.Entry;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;

import example.ExampleGame;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

/** The four on-hit effects, called as the game calls them on the example's battle. */
class OnHitEffectsTest {

    /**
     * A hull impact point on the enemy, reused by many tests. Explosions, auras and arcs are
     * expected at exactly this point, and the armor-cell arithmetic in the stronger EMP tests
     * depends on it.
     */
    private static final Vector2f HULL = new Vector2f(450f, 10f);
    /**
     * The colour the tests expect from the battle's weapon glow. Alchemy explosions and the common
     * EMP arc fringe are both compared against it.
     */
    private static final Color GLOW = new Color(255, 120, 60);

    private ExampleGame.Battle b;

    @BeforeEach
    void setUp() {
        // These lists are static and outlive a test. Without clearing them, a flag or aura left by
        // an earlier test would break the size and emptiness checks.
        AlchemyMissileEffect.ACTIVE_AURAS.clear();
        AlchemyOnHitEffect.HIT_FLAGS.clear();
        b = new ExampleGame.Battle();
    }

    /** The entries of one hit of the given projectile. */
    private List<Entry> hit(OnHitEffectPlugin effect, DamagingProjectileAPI proj, CombatEntityAPI target,
                            Vector2f point, boolean shieldHit) {
        // The engine's own live list is returned, so the next hit clears it again. Callers must
        // finish reading one hit's entries before they call hit again.
        b.engine.getEntries().clear();
        // The fifth argument is passed as null, so the effects run without it.
        effect.onHit(proj, target, point, shieldHit, null, b.engine);
        return b.engine.getEntries();
    }

    private List<Entry> hit(OnHitEffectPlugin effect, CombatEntityAPI target, Vector2f point, boolean shieldHit) {
        // Uses the battle's standard shot aimed at the target. The tests expect it to carry 400
        // damage, which shows in the 0.3 × 400 and 0.5 × 400 arc amounts.
        return hit(effect, b.shot(target), target, point, shieldHit);
    }

    private static long count(List<Entry> entries, String kind) {
        return entries.stream().filter(e -> e.kind.equals(kind)).count();
    }

    private static Entry only(List<Entry> entries, String kind) {
        // Fails unless exactly one entry of the kind exists, with the kind as the message, then
        // returns that entry.
        assertEquals(1, count(entries, kind), kind);
        return entries.stream().filter(e -> e.kind.equals(kind)).findFirst().get();
    }

    private void pierce(float mult) {
        // A base of 0 makes the shield-pierce roll fail and 5 makes it pass, going by the arc
        // counts these tests expect.
        b.enemy.getMutableStats().getDynamic().getStat("shield_pierced_mult").setBaseValue(mult);
    }

    private void frames(int n) {
        // Timings in the later test comments follow from this step: 174 frames are read as 2.9 s,
        // which is 60 frames a second.
        for (int i = 0; i < n; i++) b.engine.advance(ExampleGame.FRAME);
    }

    @Test
    void alchemyFlagsDrawsAndQueuesAura() {
        DamagingProjectileAPI shot = b.shot(b.enemy);
        // The aura is expected to copy this owner (1) instead of taking the shooter's side.
        shot.setOwner(1);
        Vector2f point = new Vector2f(HULL);
        List<Entry> entries = hit(new AlchemyOnHitEffect(), shot, b.enemy, point, false);

        // Projectiles are flagged by identity hash, not by equality.
        assertTrue(AlchemyOnHitEffect.HIT_FLAGS.contains(System.identityHashCode(shot)));
        List<Entry> explosions = b.engine.getEntries("explosion");
        // Two explosions in this order: a 120 one, then a 250 one.
        assertEquals(List.of(120f, 250f), explosions.stream().map(e -> e.size).toList());
        for (Entry e : explosions) {
            assertEquals(GLOW, e.color);
            assertEquals(HULL, e.point);
        }
        // 52 particles in total, all in the glow RGB with alpha 220.
        assertEquals(20 + 32, count(entries, "particle"));
        for (Entry e : b.engine.getEntries("particle")) assertEquals(new Color(255, 120, 60, 220), e.color);

        assertEquals(1, AlchemyMissileEffect.ACTIVE_AURAS.size());
        AlchemyMissileEffect.SlowAura aura = AlchemyMissileEffect.ACTIVE_AURAS.get(0);
        assertEquals(HULL, aura.location);
        // The aura holds its own copy of the point, so later changes to the caller's vector cannot
        // move it.
        assertNotSame(point, aura.location);
        assertEquals(8f, aura.remaining);
        assertEquals(1, aura.owner);
        assertSame(b.player, aura.source);
        assertSame(shot, aura.proj);
        assertEquals(400f, aura.baseDamage);
        assertEquals(GLOW, aura.arcColor);
    }

    @Test
    void alchemyNullProjectileOrPointDoesNothing() {
        // A null projectile or a null point must stop the effect before it draws, flags or queues
        // anything.
        assertTrue(hit(new AlchemyOnHitEffect(), null, b.enemy, HULL, false).isEmpty());
        assertTrue(hit(new AlchemyOnHitEffect(), b.shot(b.enemy), b.enemy, null, false).isEmpty());
        assertTrue(AlchemyOnHitEffect.HIT_FLAGS.isEmpty());
        assertTrue(AlchemyMissileEffect.ACTIVE_AURAS.isEmpty());
    }

    @Test
    void alchemyColourFallsBackPastAlphaZero() {
        Color none = new Color(1, 2, 3, 0);
        Color explosion = new Color(10, 20, 30);
        Color core = new Color(40, 50, 60);
        b.weapon.getSpec().setGlowColor(none);
        MissileAPI missile = new MissileAPI(b.weapon, b.player, new Vector2f(), 400f, 200f);
        missile.setProjectileSpec(new ProjectileSpecAPI(core, null, 5f));
        missile.setSpec(new MissileSpecAPI(explosion));
        // The glow has alpha 0, so the missile's explosion colour is used.
        assertEquals(explosion, hit(new AlchemyOnHitEffect(), missile, b.enemy, HULL, false).get(0).color);

        missile.setSpec(new MissileSpecAPI(none));
        // The explosion colour now has alpha 0 too, so the projectile's core colour is used.
        assertEquals(core, hit(new AlchemyOnHitEffect(), missile, b.enemy, HULL, false).get(0).color);

        // With no weapon and both spec colours transparent, only the fixed fallback colour is
        // left.
        DamagingProjectileAPI bare = new DamagingProjectileAPI(null, b.player, new Vector2f(), 400f, 200f);
        bare.setProjectileSpec(new ProjectileSpecAPI(none, none, 5f));
        assertEquals(new Color(126, 19, 255, 200), hit(new AlchemyOnHitEffect(), bare, b.enemy, HULL, false).get(0).color);
    }

    @Test
    void commonEmpArcsAShipHullHit() {
        // A hull hit on a ship adds one piercing HE arc for 120 damage and 200 EMP. No direct
        // damage entry is added, only a glancing sound.
        List<Entry> entries = hit(new CommonEmpOnHitEffect(), b.enemy, HULL, false);
        Entry arc = only(entries, "arc-pierce");
        assertSame(b.enemy, arc.target);
        assertEquals(DamageType.HIGH_EXPLOSIVE, arc.type);
        assertEquals(0.3f * 400f, arc.amount, 1e-3f);
        assertEquals(200f, arc.emp);
        assertEquals(GLOW, arc.color);
        assertEquals(new Color(255, 200, 150), arc.color2);
        assertEquals(0, count(entries, "damage"));
        assertEquals("hit_glancing_energy", only(entries, "sound").text);
    }

    @Test
    void empEffectsBranchByTargetAndPierceRoll() {
        // Both EMP effects share this branching. Ship shield hits roll the pierce chance, and hull
        // hits skip the roll. Fighters take direct damage without an arc, missiles get both, and
        // any other entity gets only the sound.
        for (OnHitEffectPlugin effect : new OnHitEffectPlugin[]{new CommonEmpOnHitEffect(), new StrongerEmpOnHitEffect()}) {
            pierce(0f);
            List<Entry> entries = hit(effect, b.enemy, new Vector2f(380f, 0f), true);
            assertEquals(0, count(entries, "arc-pierce"), effect + " pierce 0");
            assertEquals(1, count(entries, "sound"));
            pierce(5f);
            assertEquals(1, count(hit(effect, b.enemy, new Vector2f(380f, 0f), true), "arc-pierce"), effect + " pierce 5");
            pierce(0f);
            assertEquals(1, count(hit(effect, b.enemy, HULL, false), "arc-pierce"), effect + " hull skips the roll");

            // The fighter takes 500 energy damage. Even the stronger effect leaves its flux
            // dissipation unmodified.
            entries = hit(effect, b.fighter, b.fighter.getLocation(), false);
            Entry damage = only(entries, "damage");
            assertEquals(500f, damage.amount);
            assertEquals(DamageType.ENERGY, damage.type);
            assertEquals(0, count(entries, "arc-pierce"));
            assertEquals(1, count(entries, "sound"));
            assertFalse(b.fighter.getMutableStats().getFluxDissipation().isModified());

            entries = hit(effect, b.missile, b.missile.getLocation(), false);
            assertEquals(500f, only(entries, "damage").amount);
            assertSame(b.missile, only(entries, "arc-pierce").target);
            assertEquals(1, count(entries, "sound"));

            // An entity that is neither a ship nor a missile.
            CombatEntityAPI rock = new CombatEntityAPI(new Vector2f(300f, 300f), 10f);
            assertEquals(List.of("sound"), hit(effect, rock, rock.getLocation(), false).stream().map(e -> e.kind).toList());
        }
    }

    @Test
    void empArcColoursFallBack() {
        for (OnHitEffectPlugin effect : new OnHitEffectPlugin[]{new CommonEmpOnHitEffect(), new StrongerEmpOnHitEffect()}) {
            // A projectile with no projectile spec falls back to a blue fringe and a white core,
            // and a spec with null colours does the same.
            DamagingProjectileAPI bare = new DamagingProjectileAPI(b.weapon, b.player, new Vector2f(), 400f, 200f);
            Entry arc = only(hit(effect, bare, b.missile, b.missile.getLocation(), false), "arc-pierce");
            assertEquals(new Color(100, 165, 255), arc.color, effect + " fringe");
            assertEquals(Color.WHITE, arc.color2, effect + " core");
            bare.setProjectileSpec(new ProjectileSpecAPI(null, null, 5f));
            arc = only(hit(effect, bare, b.missile, b.missile.getLocation(), false), "arc-pierce");
            assertEquals(new Color(100, 165, 255), arc.color, effect + " null fringe");
            assertEquals(Color.WHITE, arc.color2, effect + " null core");

            Color explosion = new Color(10, 20, 30);
            // For a missile, the fringe becomes white and the core takes the missile spec's
            // explosion colour, ignoring the projectile spec's red. With no missile spec the core
            // is white.
            MissileAPI missile = new MissileAPI(b.weapon, b.player, new Vector2f(), 400f, 200f);
            missile.setProjectileSpec(new ProjectileSpecAPI(Color.RED, Color.RED, 5f));
            missile.setSpec(new MissileSpecAPI(explosion));
            arc = only(hit(effect, missile, b.missile, b.missile.getLocation(), false), "arc-pierce");
            assertEquals(Color.WHITE, arc.color, effect + " missile fringe");
            assertEquals(explosion, arc.color2, effect + " missile core");
            missile.setSpec(null);
            assertEquals(Color.WHITE, only(hit(effect, missile, b.missile, b.missile.getLocation(), false), "arc-pierce").color2);
        }
    }

    @Test
    void strongerEmpStripsArmorMarksFluxAndArcs() {
        List<Entry> entries = hit(new StrongerEmpOnHitEffect(), b.enemy, HULL, false);
        ArmorGridAPI grid = b.enemy.getArmorGrid();
        // (450, 10) lies in cell (2, 6): 40 armor spread 2/30 on the inner 3x3, 1/30 on the ring.
        assertEquals(50f - 40f * 2f / 30f, grid.getArmorValue(1, 7), 1e-3f);
        assertEquals(50f - 40f / 30f, grid.getArmorValue(0, 6), 1e-3f);
        assertEquals(50f - 40f / 30f, grid.getArmorValue(2, 8), 1e-3f);
        // The 5x5 corner (0,4) keeps its armor, so the ring is the 12 edge cells without corners.
        // That gives 9 × 2/30 + 12 × 1/30 = 30/30, so all 40 is spent. Cell (5,6) lies outside the
        // 5x5 block.
        assertEquals(50f, grid.getArmorValue(0, 4));
        assertEquals(50f, grid.getArmorValue(5, 6));
        // The floating text shows the total armor stripped.
        assertEquals(40f, only(entries, "floating-text").amount, 1e-3f);
        assertEquals(1, b.enemy.getArmorSyncs());
        // Dissipation is halved from a base of 400.
        assertEquals(200f, b.enemy.getMutableStats().getFluxDissipation().getModifiedValue());

        Entry arc = only(entries, "arc-pierce");
        // The stronger arc deals 0.5 × 400 = 200 energy damage.
        assertEquals(0.5f * 400f, arc.amount, 1e-3f);
        assertEquals(200f, arc.emp);
        assertEquals(DamageType.ENERGY, arc.type);
        assertEquals(1, count(entries, "sound"));
    }

    @Test
    void strongerEmpArmorAtGridEdgeCappedAndSkipped() {
        ArmorGridAPI grid = b.enemy.getArmorGrid();
        // This cell holds less armor than its 2/30 share, so it is stripped only down to 0.
        grid.setArmorValue(10, 1, 1f);
        // (589, -89) lies in corner cell (11, 0): 4 inner cells and 4 ring cells are on the grid.
        List<Entry> entries = hit(new StrongerEmpOnHitEffect(), b.enemy, new Vector2f(589f, -89f), false);
        // The three full inner cells give 6/30, the capped cell gives 1, and the 4 ring cells give
        // 4/30, for a total of 10/30 × 40 + 1. Shares of off-grid cells are dropped, not moved
        // elsewhere.
        assertEquals(40f * 10f / 30f + 1f, only(entries, "floating-text").amount, 1e-3f);
        assertEquals(0f, grid.getArmorValue(10, 1));
        assertEquals(50f - 40f / 30f, grid.getArmorValue(9, 1), 1e-3f);
        assertEquals(50f, grid.getArmorValue(9, 2));

        // Nothing is stripped at this point, so no text appears and the sync count stays at 1,
        // while the arc still fires.
        entries = hit(new StrongerEmpOnHitEffect(), b.enemy, new Vector2f(500f, 200f), false);
        assertEquals(0, count(entries, "floating-text"));
        assertEquals(1, count(entries, "arc-pierce"));
        assertEquals(1, b.enemy.getArmorSyncs());

        // With all armor at 0 there is nothing to strip, so no text appears and no sync happens.
        for (float[] column : grid.getGrid()) Arrays.fill(column, 0f);
        assertEquals(0, count(hit(new StrongerEmpOnHitEffect(), b.enemy, HULL, false), "floating-text"));
        assertEquals(1, b.enemy.getArmorSyncs());

        for (float[] column : grid.getGrid()) Arrays.fill(column, 50f);
        // A shot owned by the enemy itself gives no floating text, yet the test expects the sync
        // count to reach 2.
        DamagingProjectileAPI enemyShot = new DamagingProjectileAPI(null, b.enemy, new Vector2f(), 400f, 200f);
        assertEquals(0, count(hit(new StrongerEmpOnHitEffect(), enemyShot, b.enemy, HULL, false), "floating-text"));
        assertEquals(2, b.enemy.getArmorSyncs());
    }

    @Test
    void fluxDissipationHalvedForThreeSecondsAfterLastHit() {
        OnHitEffectPlugin effect = new StrongerEmpOnHitEffect();
        hit(effect, b.enemy, HULL, false);
        // The second hit comes 2 s after the first. It is a shield hit with a failed roll, yet it
        // must restart the same timer rather than add a second plugin.
        frames(120);
        pierce(0f);
        hit(effect, b.enemy, new Vector2f(380f, 0f), true);
        assertEquals(1, b.engine.getPlugins().size());
        // The window runs from the second hit: 2.9 s after it still halved, 3.1 s after it back.
        frames(174);
        assertEquals(200f, b.enemy.getMutableStats().getFluxDissipation().getModifiedValue());
        frames(12);
        assertEquals(400f, b.enemy.getMutableStats().getFluxDissipation().getModifiedValue());
        // Once the window ends the modifier is removed, not left in place at a factor of 1.
        assertFalse(b.enemy.getMutableStats().getFluxDissipation().isModified());

        hit(effect, b.enemy, HULL, false);
        frames(1);
        assertEquals(200f, b.enemy.getMutableStats().getFluxDissipation().getModifiedValue());
        // Turning the ship into a hulk ends the debuff on the next frame, before the 3 s run out.
        b.enemy.setHulk(true);
        frames(1);
        assertFalse(b.enemy.getMutableStats().getFluxDissipation().isModified());
    }

    @Test
    void hybridDealsWeaponDamageAndFragExplosion() {
        // Weapon damage of 100 yields kinetic and HE damage entries of 100 each, on hull and
        // shield hits alike. A fragmentation explosion of size 50, damage 50 and EMP 25 follows at
        // the hit point, with flags that include PROJECTILE_FF.
        b.weapon.getDamage().setDamage(100f);
        for (boolean shieldHit : new boolean[]{false, true}) {
            List<Entry> entries = hit(new HybridDamageOnHitEffect(), b.enemy, HULL, shieldHit);
            List<Entry> damage = b.engine.getEntries("damage");
            assertEquals(List.of(DamageType.KINETIC, DamageType.HIGH_EXPLOSIVE), damage.stream().map(e -> e.type).toList());
            for (Entry e : damage) {
                assertEquals(100f, e.amount);
                assertSame(b.enemy, e.target);
            }
            Entry explosion = only(entries, "damaging-explosion");
            assertEquals(DamageType.FRAGMENTATION, explosion.type);
            assertEquals(50f, explosion.size);
            assertEquals(50f, explosion.amount);
            assertEquals(25f, explosion.emp);
            assertSame(b.player, explosion.source);
            assertEquals(HULL, explosion.point);
            assertTrue(explosion.text.contains("PROJECTILE_FF"), explosion.text);
        }
    }

    @Test
    void hybridWithoutWeaponOrDamageDoesNothing() {
        // Without a weapon, or with weapon damage 0, nothing is recorded at all.
        DamagingProjectileAPI bare = new DamagingProjectileAPI(null, b.player, new Vector2f(), 400f, 200f);
        assertTrue(hit(new HybridDamageOnHitEffect(), bare, b.enemy, HULL, false).isEmpty());
        b.weapon.getDamage().setDamage(0f);
        assertTrue(hit(new HybridDamageOnHitEffect(), b.enemy, HULL, false).isEmpty());
    }
}
