/*
 * Tests of the weapon effects (Decorativespin, PunctureWeaponEffect, AlchemyMissileEffect), called
 * as the game calls them: the engine steps a frame, then the effect advances with the weapon.
 */
package data.scripts.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI.Entry;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import example.ExampleGame;
import example.ExampleGame.Battle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

class WeaponEffectsTest {

    /**
     * ACTIVE_AURAS and HIT_FLAGS are static collections shared by every effect instance, so
     * clearing them here keeps an aura or hit flag left by one test from ticking or suppressing
     * explosions in the next.
     */
    @BeforeEach
    void clearSharedState() {
        AlchemyMissileEffect.ACTIVE_AURAS.clear();
        AlchemyOnHitEffect.HIT_FLAGS.clear();
    }

    /**
     * Each frame steps the engine before the effect, the order the game uses, so the effect sees
     * the positions and entries of the frame it handles; a count of zero does nothing.
     */
    private static void frames(Battle b, EveryFrameWeaponEffectPlugin effect, int count) {
        for (int i = 0; i < count; i++) {
            b.engine.advance(ExampleGame.FRAME);
            effect.advance(ExampleGame.FRAME, b.engine, b.weapon);
        }
    }

    /**
     * Matches targets by identity rather than equals, so two entities that compare equal are still
     * told apart; returns an empty list when nothing matched.
     */
    private static List<Entry> entries(Battle b, String kind, CombatEntityAPI target) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : b.engine.getEntries(kind)) if (e.target == target) result.add(e);
        return result;
    }

    /** Charging, as the example does it; then the shot leaves the barrel and ammo drops. */
    private static void chargeThenFire(Battle b, EveryFrameWeaponEffectPlugin effect, float charge, int chargeFrames) {
        // Firing and the given charge level hold for all chargeFrames frames, so the effect is
        // advanced as a charging weapon on every one of them before the release.
        b.weapon.setFiring(true);
        b.weapon.setChargeLevel(charge);
        frames(b, effect, chargeFrames);
        b.weapon.setFiring(false);
        b.weapon.setChargeLevel(0f);
        b.weapon.setAmmo(b.weapon.getAmmo() - 1);
    }

    @Test
    void decorativespinTurns45DegreesASecondWithinZeroTo360() {
        Battle b = new Battle();
        Decorativespin spin = new Decorativespin();
        // 600 frames at 45 degrees a second make 450 degrees, which wraps past 360 to 90; the
        // check inside the loop shows the angle is kept in [0, 360) on every frame, not just at
        // the end.
        for (int i = 0; i < 600; i++) {
            frames(b, spin, 1);
            assertTrue(b.weapon.getCurrAngle() >= 0f && b.weapon.getCurrAngle() < 360f);
        }
        assertEquals(90f, b.weapon.getCurrAngle(), 0.05f); // 450 degrees in 10 s
        // -370 plus 0.5 s at 45 degrees a second is -347.5, and adding 360 gives 12.5, so one step
        // normalises an angle more than a full turn below zero.
        b.weapon.setCurrAngle(-370f);
        spin.advance(0.5f, b.engine, b.weapon);
        assertEquals(12.5f, b.weapon.getCurrAngle(), 0.001f);
    }

    @Test
    void decorativespinStandsStillWhenPausedOrWithoutShip() {
        Battle b = new Battle();
        b.weapon.setCurrAngle(30f);
        // With the engine paused, a whole second passes and the angle stays at 30.
        b.engine.setPaused(true);
        new Decorativespin().advance(1f, b.engine, b.weapon);
        assertEquals(30f, b.weapon.getCurrAngle());
        b.engine.setPaused(false);
        // A weapon with a null ship is left at its starting angle of 0.
        WeaponAPI loose = new WeaponAPI(null, "CORE", 400f, 1000f);
        new Decorativespin().advance(1f, b.engine, loose);
        assertEquals(0f, loose.getCurrAngle());
    }

    @Test
    void punctureChargesThenShieldStopsOneShotAndHullLetsTheOtherThrough() {
        Battle b = new Battle();
        PunctureWeaponEffect effect = new PunctureWeaponEffect();
        // At charge level 0.5 for 10 frames every charge particle must lie 50 to 100 units from
        // the fire point, the bounds widened by 0.1 for float rounding.
        chargeThenFire(b, effect, 0.5f, 10);
        List<Entry> charge = b.engine.getEntries("particle");
        assertFalse(charge.isEmpty());
        for (Entry e : charge) {
            float d = e.point.length(); // the fire point is the player's centre, (0, 0)
            assertTrue(d >= 49.9f && d <= 100.1f, "charge particle at " + d);
        }
        b.engine.getEntries().clear();
        // One shot flies at the shielded enemy and one at the fighter's hull, and the effect
        // handles both in the same frames.
        DamagingProjectileAPI atShield = b.shot(b.enemy), atHull = b.shot(b.fighter);
        frames(b, effect, 1);
        // After one frame both shots have collision class NONE, so the engine's own collision hits
        // nothing and every damage entry below comes from the effect.
        assertEquals(CollisionClass.NONE, atShield.getCollisionClass());
        assertEquals(CollisionClass.NONE, atHull.getCollisionClass());
        assertTrue(b.engine.getEntries("particle").size() >= 80); // two muzzle cones of 40
        frames(b, effect, 30);

        // At the shield the shot makes exactly one hit at x = 380 with 400 damage and 200 EMP, an
        // explosion, and two to four piercing arcs whose totals stay 80 damage and 100 EMP however
        // many there are; then the shot is out of play.
        List<Entry> shield = entries(b, "damage", b.enemy);
        assertEquals(1, shield.size());
        assertEquals(380f, shield.get(0).point.x, 0.5f);
        assertEquals(400f, shield.get(0).amount, 0.01f);
        assertEquals(200f, shield.get(0).emp, 0.01f);
        assertEquals(400f, b.enemy.getFluxTracker().getHardFlux(), 0.01f); // 5% of 8000
        assertFalse(b.engine.getEntries("explosion").isEmpty());
        List<Entry> arcs = entries(b, "arc-pierce", b.enemy);
        assertTrue(arcs.size() >= 2 && arcs.size() <= 4);
        float arcDamage = 0f, arcEmp = 0f;
        for (Entry e : arcs) {
            arcDamage += e.amount;
            arcEmp += e.emp;
        }
        assertEquals(80f, arcDamage, 0.01f);
        assertEquals(100f, arcEmp, 0.01f);
        assertFalse(b.engine.isEntityInPlay(atShield));

        // The hull hit deals the same 400 and 200, but the shot stays in play and carries on past
        // the fighter.
        List<Entry> hull = entries(b, "damage", b.fighter);
        assertEquals(1, hull.size());
        assertEquals(400f, hull.get(0).amount, 0.01f);
        assertEquals(200f, hull.get(0).emp, 0.01f);
        assertTrue(b.engine.isEntityInPlay(atHull));
    }

    @Test
    void punctureHullHitsDecayUntilRemovalAndFinishedShotsAreDropped() throws Exception {
        Battle b = new Battle();
        PunctureWeaponEffect effect = new PunctureWeaponEffect();
        List<ShipAPI> row = new ArrayList<>();
        // Nine enemy ships run down the negative y axis 250 apart from y = -300, ship 1 a hulk;
        // the shot aimed at the last one crosses all of them.
        for (int i = 0; i < 9; i++) {
            ShipAPI ship = new ShipAPI("row" + i, new Vector2f(0f, -300f - 250f * i), 100f);
            ship.setOwner(1);
            ship.setHulk(i == 1);
            b.engine.addEntity(ship);
            row.add(ship);
        }
        // The shield stop removes the first shot while the others are still to be handled.
        DamagingProjectileAPI atShield = b.shot(b.enemy), through = b.shot(row.get(8));
        DamagingProjectileAPI fading = b.shot(b.fighter), gone = b.shot(b.fighter);
        // 150 frames give the through shot time to reach every ship in the row.
        frames(b, effect, 150);

        assertEquals(1, entries(b, "damage", b.enemy).size());
        assertFalse(b.engine.isEntityInPlay(atShield));
        // Each hull hit multiplies the shot's damage by 0.9 from 400 at row0; the hulk at row1
        // takes no step, so row2 takes 360, row3 324 and so on to row7 at 400 x 0.9^6.
        float expected = 400f;
        for (int i : new int[]{0, 2, 3, 4, 5, 6, 7}) {
            List<Entry> hits = entries(b, "damage", row.get(i));
            assertEquals(1, hits.size(), "row" + i);
            assertEquals(expected, hits.get(0).amount, 0.01f);
            expected *= 0.9f;
        }
        assertTrue(entries(b, "damage", row.get(1)).isEmpty()); // hulk
        assertTrue(entries(b, "damage", row.get(8)).isEmpty()); // 0.9^7 < 0.5: removed before
        assertFalse(b.engine.isEntityInPlay(through));

        // One shot is left fading but in play and one is removed from the engine; after one frame
        // the effect must have dropped both.
        fading.setFading(true);
        b.engine.removeEntity(gone);
        frames(b, effect, 1);
        // The three maps are private, so reflection reads them, and each must be empty once every
        // shot is finished or gone.
        for (String map : new String[]{"prevLocs", "damageMults", "hitShips"}) {
            Field field = PunctureWeaponEffect.class.getDeclaredField(map);
            field.setAccessible(true);
            assertTrue(((Map<?, ?>) field.get(effect)).isEmpty(), map);
        }
    }

    @Test
    void punctureShotHitsAHullItHasPuncturedOnlyOnce() {
        Battle b = new Battle();
        PunctureWeaponEffect effect = new PunctureWeaponEffect();
        DamagingProjectileAPI shot = b.shot(b.fighter);
        frames(b, effect, 30); // through the fighter and out
        assertEquals(1, entries(b, "damage", b.fighter).size());
        // The fighter turns back across the shot's path, ahead of it.
        Vector2f ahead = new Vector2f(shot.getVelocity());
        ahead.scale(0.1f);
        Vector2f.add(shot.getLocation(), ahead, b.fighter.getLocation());
        // 12 frames carry the shot across the fighter again, yet the fighter's hit count stays at
        // one and the shot is not removed.
        frames(b, effect, 12);
        assertEquals(1, entries(b, "damage", b.fighter).size());
        assertTrue(b.engine.isEntityInPlay(shot));
    }

    @Test
    void alchemyChargesArcsFromItsShotAndTicksTheAuraOfAHit() {
        Battle b = new Battle();
        AlchemyMissileEffect effect = new AlchemyMissileEffect();
        chargeThenFire(b, effect, 1f, 12); // past the charge intervals' 0.05 and 0.1 s maxima
        assertFalse(b.engine.getEntries("particle").isEmpty());
        List<Entry> sparks = b.engine.getEntries("arc");
        assertFalse(sparks.isEmpty());
        // Every charge spark carries zero damage and zero EMP and ends on the origin, where the
        // muzzle is.
        for (Entry e : sparks) {
            assertEquals(0f, e.amount);
            assertEquals(0f, e.emp);
            assertEquals(0f, e.target.getLocation().length()); // ends on the muzzle
        }
        b.engine.getEntries().clear();
        DamagingProjectileAPI shot = b.shot(b.enemy);
        frames(b, effect, 21); // 0.35 s: the shot is at (350, 0), the missile the nearest enemy
        List<Entry> arcs = b.engine.getEntries("arc");
        assertEquals(1, arcs.size());
        assertSame(b.missile, arcs.get(0).target);
        assertEquals(60f, arcs.get(0).amount, 0.01f); // energy 0.15 x 400
        assertEquals(120f, arcs.get(0).emp, 0.01f); // EMP 0.3 x 400

        // The on-hit effect is called directly and the shot removed; on the next frame the effect
        // has turned the hit into one aura and the enemy's max speed already reads 80.
        new AlchemyOnHitEffect().onHit(shot, b.enemy, new Vector2f(shot.getLocation()), true, null, b.engine);
        b.engine.removeEntity(shot);
        frames(b, effect, 1);
        assertEquals(1, AlchemyMissileEffect.ACTIVE_AURAS.size());
        assertEquals(80f, b.enemy.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
    }

    @Test
    void alchemyFadeExplosionOnceForUnflaggedShotsAndNoneForFlaggedOnes() {
        Battle b = new Battle();
        AlchemyMissileEffect effect = new AlchemyMissileEffect();
        // All three shots are in play for one frame, then each leaves a different way: fading,
        // removed without a flag, removed after being flagged as a hit.
        DamagingProjectileAPI faded = b.shot(b.enemy), lost = b.shot(b.missile), hit = b.shot(b.fighter);
        frames(b, effect, 1);
        faded.setFading(true); // stays in play while it fades
        b.engine.removeEntity(lost);
        // Flags are keyed by System.identityHashCode of the projectile, so the flag has to come
        // from the same shot object the effect is tracking.
        AlchemyOnHitEffect.HIT_FLAGS.add(System.identityHashCode(hit));
        b.engine.removeEntity(hit);
        b.engine.getEntries().clear();
        frames(b, effect, 10);

        // Over ten frames only the faded and the lost shots explode, once each at size 80, none at
        // the hit shot's location, and the flag is used up.
        List<Entry> explosions = b.engine.getEntries("explosion");
        assertEquals(2, explosions.size());
        for (Entry e : explosions) {
            assertEquals(80f, e.size);
            assertNotEquals(hit.getLocation(), e.point);
        }
        assertTrue(AlchemyOnHitEffect.HIT_FLAGS.isEmpty());
    }

    @Test
    void alchemyShotArcsThreeTimesASecondAtNearestLiveEnemyInRange() {
        Battle b = new Battle();
        AlchemyMissileEffect effect = new AlchemyMissileEffect();
        DamagingProjectileAPI shot = b.shot(b.enemy);
        shot.getVelocity().set(0f, 0f);
        shot.getLocation().set(330f, 0f); // missile 118 away, fighter 165, enemy 170
        // 61 frames just pass one second, enough for three arcs a third of a second apart, each at
        // the missile as the nearest target.
        frames(b, effect, 61);
        List<Entry> arcs = b.engine.getEntries("arc");
        assertEquals(3, arcs.size());
        for (Entry e : arcs) assertSame(b.missile, e.target);

        // Each step takes the current target out a different way (fading missile, hulk fighter,
        // dead enemy) and names the next nearest, which must draw the single arc over the next 21
        // frames, or null when none is left.
        Object[][] steps = {{b.missile, b.fighter}, {b.fighter, b.enemy}, {b.enemy, null}};
        for (Object[] step : steps) {
            if (step[0] == b.missile) b.missile.setFading(true);
            else if (step[0] == b.fighter) b.fighter.setHulk(true);
            else b.enemy.setAlive(false);
            b.engine.getEntries().clear();
            frames(b, effect, 21);
            arcs = b.engine.getEntries("arc");
            assertEquals(step[1] == null ? 0 : 1, arcs.size());
            if (step[1] != null) assertSame(step[1], arcs.get(0).target);
        }
        // Revived, the enemy is still out of reach once the shot moves to -200, so no arc is
        // drawn.
        b.enemy.setAlive(true);
        shot.getLocation().set(-200f, 0f); // the enemy is 700 away
        frames(b, effect, 21);
        assertTrue(b.engine.getEntries("arc").isEmpty());
    }

    @Test
    void alchemyAurasTickOnceAFrameWhateverTheNumberOfMounts() {
        Battle b = new Battle();
        // Two effect instances share the static aura list, as two mounts of the weapon would.
        AlchemyMissileEffect first = new AlchemyMissileEffect(), second = new AlchemyMissileEffect();
        AlchemyMissileEffect.SlowAura aura = new AlchemyMissileEffect.SlowAura();
        aura.id = "test_aura";
        aura.location = new Vector2f(300f, 0f);
        aura.remaining = 1f;
        aura.source = b.player;
        AlchemyMissileEffect.ACTIVE_AURAS.add(aura);
        for (int i = 0; i < 45; i++) {
            b.engine.advance(ExampleGame.FRAME);
            first.advance(ExampleGame.FRAME, b.engine, b.weapon);
            second.advance(ExampleGame.FRAME, b.engine, b.weapon);
        }
        // 45 frames of 0.75 s take the aura from 1 to 0.25, so it counted down once a frame and
        // not once per instance, which would have ended it; the three arcs at 0.2, 0.4 and 0.6 s
        // agree.
        assertEquals(0.25f, aura.remaining, 0.001f);
        assertEquals(3, b.engine.getEntries("arc-pierce").size()); // every 0.2 s in 0.75 s
    }

    @Test
    void alchemyAuraSlowsEnemiesThatEnterArcsAndRestoresThemAtItsEnd() {
        Battle b = new Battle();
        AlchemyMissileEffect effect = new AlchemyMissileEffect();
        // A ship 600 units from the aura centre with base max speed 200, so the slow can be
        // measured against a known base.
        ShipAPI far = new ShipAPI("far", new Vector2f(900f, 0f), 100f);
        far.setOwner(1);
        far.getMutableStats().getMaxSpeed().setBaseValue(200f);
        b.engine.addEntity(far);
        AlchemyMissileEffect.SlowAura aura = new AlchemyMissileEffect.SlowAura();
        aura.id = "test_aura";
        aura.location = new Vector2f(300f, 0f); // player 300 away, enemy 200, fighter 180
        aura.owner = 0;
        aura.remaining = 1f;
        aura.source = b.player;
        aura.baseDamage = 400f;
        AlchemyMissileEffect.ACTIVE_AURAS.add(aura);
        frames(b, effect, 30);

        // The player shares the aura's owner 0 and stays at 200; enemy and fighter read 80 max
        // speed, the value far reaches later from a base of 200, with acceleration and
        // deceleration 40; far is out of reach and unchanged.
        assertEquals(200f, b.player.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
        for (ShipAPI ship : new ShipAPI[]{b.enemy, b.fighter}) {
            assertEquals(80f, ship.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
            assertEquals(40f, ship.getMutableStats().getAcceleration().getModifiedValue(), 0.01f);
            assertEquals(40f, ship.getMutableStats().getDeceleration().getModifiedValue(), 0.01f);
        }
        assertEquals(200f, far.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
        List<Entry> arcs = b.engine.getEntries("arc-pierce");
        assertEquals(2, arcs.size()); // every 0.2 s in 0.5 s
        // Arcs go to the fighter, the nearest enemy at 180, each 0.15 x baseDamage 400 = 60 damage
        // and 0.3 x 400 = 120 EMP.
        for (Entry e : arcs) {
            assertSame(b.fighter, e.target);
            assertEquals(60f, e.amount, 0.01f);
            assertEquals(120f, e.emp, 0.01f);
        }
        assertTrue(b.engine.getEntries("particle").isEmpty()); // no projectile: no edge particles

        // far, now 350 from the centre, gets slowed; the enemy, 700 away, keeps its slow, since
        // leaving does not restore it.
        far.getLocation().set(650f, 0f); // enters
        b.enemy.getLocation().set(1000f, 0f); // leaves, stays slowed
        aura.source = null;
        // With a projectile set instead of a source, one frame gives six edge particles.
        aura.proj = b.shot(b.enemy);
        b.engine.getEntries().clear();
        frames(b, effect, 1);
        assertEquals(80f, far.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
        assertEquals(80f, b.enemy.getMutableStats().getMaxSpeed().getModifiedValue(), 0.01f);
        assertEquals(6, b.engine.getEntries("particle").size());
        // 31 more frames take the total past one second, so the aura ends, the list empties and
        // every slowed ship, including the one that left, has all three stats restored.
        frames(b, effect, 30); // past the aura's end
        assertTrue(b.engine.getEntries("arc-pierce").isEmpty());

        assertTrue(AlchemyMissileEffect.ACTIVE_AURAS.isEmpty());
        for (ShipAPI ship : new ShipAPI[]{b.enemy, b.fighter, far}) {
            assertFalse(ship.getMutableStats().getMaxSpeed().isModified());
            assertFalse(ship.getMutableStats().getAcceleration().isModified());
            assertFalse(ship.getMutableStats().getDeceleration().isModified());
        }
    }
}
