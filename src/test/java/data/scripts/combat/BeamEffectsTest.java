/*
 * Tests of the beam effects as the game runs them: advance(amount, engine, beam) every frame on a
 * beam of the player's weapon in ExampleGame's battle, the engine's frame first. LanceEffect (with
 * LanceDebuffPlugin), ChainLightningBeamEffect and ChainLightningBeamEffectV2. Pierce rolls are
 * forced through shield_pierced_mult; the chains' 20% failure roll is outlasted by repeating.
 */
package data.scripts.combat;

import static example.ExampleGame.FRAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI.Entry;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.scripts.plugin.LanceDebuffPlugin;

import example.ExampleGame.Battle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class BeamEffectsTest {

    private static final List<Supplier<BeamEffectPlugin>> CHAINS =
            List.of(ChainLightningBeamEffect::new, ChainLightningBeamEffectV2::new);

    /** The chain in the example's battle: enemy, missile, enemy, missile, then nothing within 62.5. */
    private static final List<String> CHAIN = List.of("arc enemy 200.0/100.0 0,0", "arc missile 100.0/50.0 380,0",
            "arc enemy 50.0/25.0 420,-80", "arc missile 25.0/12.5 500,0");

    private static Battle battle(float pierceMult) {
        Battle b = new Battle();
        b.enemy.getMutableStats().getDynamic().getStat("shield_pierced_mult").setBaseValue(pierceMult);
        return b;
    }

    private static void frame(Battle b, BeamEffectPlugin effect, BeamAPI beam, float dpsDuration) {
        beam.getDamage().setDpsDuration(dpsDuration);
        b.engine.advance(FRAME);
        effect.advance(FRAME, b.engine, beam);
    }

    /** n frames, the beam dealing damage (the DPS duration given) on every period-th one. */
    private static void frames(Battle b, BeamEffectPlugin effect, BeamAPI beam, int n, int period, float dps) {
        for (int i = 0; i < n; i++) frame(b, effect, beam, i % period == 0 ? dps : 0f);
    }

    /** The example's frames (0.1 s of damage every 6th) until the first chain: one firing's arcs. */
    private static List<String> fire(Battle b, BeamEffectPlugin effect, BeamAPI beam) {
        for (int i = 0; i < 6000 && arcs(b).isEmpty(); i++) frame(b, effect, beam, i % 6 == 0 ? 0.1f : 0f);
        return arcs(b);
    }

    private static List<String> arcs(Battle b) {
        List<String> arcs = new ArrayList<>();
        for (Entry e : b.engine.getEntries()) {
            if (!e.kind.startsWith("arc")) continue;
            String target = e.target instanceof ShipAPI ? ((ShipAPI) e.target).getId() : "missile";
            arcs.add(e.kind + " " + target + " " + e.amount + "/" + e.emp + " " + (int) e.point.x + "," + (int) e.point.y);
        }
        return arcs;
    }

    private static float shieldMult(ShipAPI ship) {
        return ship.getMutableStats().getShieldDamageTakenMult().getModifiedValue();
    }

    private static BeamAPI untargeted(Battle b) {
        BeamAPI beam = b.beam();
        beam.setDamageTarget(null);
        return beam;
    }

    @Test
    void lanceFluxesMarksAndArcsTheShipItHits() {
        Battle b = battle(5f);
        frames(b, new LanceEffect(), b.beam(), 300, 6, 0.1f);
        assertEquals(600f, b.enemy.getFluxTracker().getHardFlux(), 0.5f);
        assertEquals(1.25f, shieldMult(b.enemy), 1e-6f);
        // 5 s of DPS duration over intervals of 0.5 to 0.8 s
        List<String> arcs = arcs(b);
        assertTrue(arcs.size() >= 6 && arcs.size() <= 10, arcs::toString);
        for (String arc : arcs) assertEquals("arc-pierce enemy 40.0/80.0 380,0", arc);
        assertSame(b.player, b.engine.getEntries("arc-pierce").get(0).source);
        assertTrue(b.engine.getEntries("swirl").size() <= arcs.size());
        // 15 per arc, and two per 0.05 to 0.08 s along the beam
        List<Entry> particles = b.engine.getEntries("particle");
        int glow = particles.size() - 15 * arcs.size();
        assertTrue(glow >= 124 && glow <= 200 && glow % 2 == 0, "glow particles " + glow);
        for (Entry p : particles) assertTrue(Math.abs(p.point.y) <= 5.01f && p.point.x >= -5.01f && p.point.x <= 385.01f);
        // the shield debuff lasts 1 s after the last mark
        for (int i = 0; i < 59; i++) b.engine.advance(FRAME);
        assertEquals(1.25f, shieldMult(b.enemy), 1e-6f);
        b.engine.advance(FRAME);
        b.engine.advance(FRAME);
        assertEquals(1f, shieldMult(b.enemy), 1e-6f);
    }

    /** Arcs of a fresh LanceEffect on the enemy after n frames dealing damage every period-th. */
    private static int lanceArcs(float pierceMult, float flux, boolean shieldOn, int n, int period) {
        Battle b = battle(pierceMult);
        b.enemy.getFluxTracker().setCurrFlux(flux);
        if (!shieldOn) b.enemy.getShield().toggleOff();
        frames(b, new LanceEffect(), b.beam(), n, period, 0.1f);
        return arcs(b).size();
    }

    @Test
    void lanceFiresOncePerRunOfDamageOnHullHitsOrPiercedShields() {
        // one unbroken run of damage feeds 0.1 s, whatever its length
        assertEquals(0, lanceArcs(5f, 4000f, true, 300, 1));
        // nine runs (0.9 s) elapse the interval once: the shield roll at 2.45, at 0, at -0.05
        assertEquals(1, lanceArcs(5f, 4000f, true, 18, 2));
        assertEquals(0, lanceArcs(0f, 4000f, true, 18, 2));
        assertEquals(0, lanceArcs(5f, 0f, true, 18, 2));
        // a hull hit needs no roll
        assertEquals(1, lanceArcs(0f, 4000f, false, 18, 2));
    }

    @Test
    void lanceDoesNothingPausedDimOnAShortBeamOrWithoutSourceShip() {
        Battle b = battle(5f);
        b.engine.setPaused(true);
        frames(b, new LanceEffect(), b.beam(), 120, 2, 0.1f);
        b.engine.setPaused(false);
        BeamAPI dim = b.beam();
        dim.setBrightness(0.9f);
        frames(b, new LanceEffect(), dim, 120, 2, 0.1f);
        BeamAPI sourceless = new BeamAPI(new WeaponAPI(null, "CORE", 400f, 1000f));
        sourceless.getRayEndPrevFrame().set(380f, 0f);
        sourceless.setDamageTarget(b.enemy);
        frames(b, new LanceEffect(), sourceless, 120, 2, 0.1f);
        BeamAPI shortBeam = untargeted(b);
        shortBeam.getRayEndPrevFrame().set(9f, 0f);
        frames(b, new LanceEffect(), shortBeam, 120, 2, 0.1f);
        assertEquals(List.of(), b.engine.getEntries());
        assertEquals(0f, b.enemy.getFluxTracker().getHardFlux());
        assertEquals(1f, shieldMult(b.enemy));
    }

    @Test
    void lanceDebuffWindowRestartsWithEachMarkAndEndsForHulksAndDeadShips() {
        Battle b = new Battle();
        LanceDebuffPlugin.markBeamHit(b.enemy);
        for (int i = 0; i < 30; i++) b.engine.advance(FRAME);
        LanceDebuffPlugin.markBeamHit(b.enemy);
        LanceDebuffPlugin.markBeamHit(b.fighter);
        LanceDebuffPlugin.markBeamHit(b.player);
        assertEquals(1, b.engine.getPlugins().size());
        b.fighter.setHulk(true);
        b.player.setAlive(false);
        b.engine.advance(FRAME);
        assertEquals(1f, shieldMult(b.fighter));
        assertEquals(1f, shieldMult(b.player));
        for (int i = 0; i < 58; i++) b.engine.advance(FRAME);
        assertEquals(1.25f, shieldMult(b.enemy), 1e-6f);
        b.engine.advance(FRAME);
        b.engine.advance(FRAME);
        assertEquals(1f, shieldMult(b.enemy));
    }

    @Test
    void chainLightningArcsFromTheOriginToTheTargetThenHops() {
        for (Supplier<BeamEffectPlugin> chain : CHAINS) {
            Battle b = battle(0f);
            assertEquals(CHAIN, fire(b, chain.get(), b.beam()));
            assertSame(b.player, b.engine.getEntries("arc").get(0).source);
        }
    }

    @Test
    void chainLightningV2StartsAtTheNearestEnemyWithoutADamageTarget() {
        Battle b = battle(0f);
        assertEquals(List.of("arc fighter 200.0/100.0 0,0", "arc enemy 100.0/50.0 400,150",
                "arc missile 50.0/25.0 500,0", "arc enemy 25.0/12.5 420,-80"),
                fire(b, new ChainLightningBeamEffectV2(), untargeted(b)));
    }

    /** The missile and the fighter 5 apart just past the beam's end: hops bounce between them. */
    private static Battle bounce(float damage) {
        Battle b = battle(0f);
        b.missile.getLocation().set(385f, 0f);
        b.fighter.getLocation().set(390f, 0f);
        b.weapon.getDamage().setDamage(damage);
        return b;
    }

    @Test
    void chainsHopBackAndForthAtMostSixArcsAndStopAtOneDamage() {
        for (Supplier<BeamEffectPlugin> chain : CHAINS) {
            Battle b = bounce(400f);
            assertEquals(List.of("arc enemy 200.0/100.0 0,0", "arc missile 100.0/50.0 380,0", "arc fighter 50.0/25.0 385,0",
                    "arc missile 25.0/12.5 390,0", "arc fighter 12.5/6.25 385,0", "arc missile 6.25/3.125 390,0"),
                    fire(b, chain.get(), b.beam()));
            b = bounce(8f);
            assertEquals(List.of("arc enemy 4.0/2.0 0,0", "arc missile 2.0/1.0 380,0"), fire(b, chain.get(), b.beam()));
        }
        Battle b = bounce(400f);
        assertEquals(List.of("arc missile 200.0/100.0 0,0", "arc fighter 100.0/50.0 385,0", "arc missile 50.0/25.0 390,0",
                "arc fighter 25.0/12.5 385,0", "arc missile 12.5/6.25 390,0", "arc fighter 6.25/3.125 385,0"),
                fire(b, new ChainLightningBeamEffectV2(), untargeted(b)));
        b = bounce(8f);
        assertEquals(List.of("arc missile 4.0/2.0 0,0", "arc fighter 2.0/1.0 385,0"),
                fire(b, new ChainLightningBeamEffectV2(), untargeted(b)));
    }

    @Test
    void chainsSkipHulksPhasedShipsFadingOrExpiredMissilesAndTheirOwnSide() {
        // V1 and V2 on the enemy, then V2 without a damage target, which searches the full 1000
        for (int c = 0; c < 3; c++) {
            for (int k = 0; k < 3; k++) {
                Battle b = battle(0f);
                if (k == 0) {
                    b.fighter.setHulk(true);
                    b.missile.setFading(true);
                } else if (k == 1) {
                    b.fighter.setPhased(true);
                    b.missile.setExpired(true);
                } else {
                    b.fighter.setOwner(0);
                    b.missile.setOwner(0);
                }
                BeamAPI beam = c < 2 ? b.beam() : untargeted(b);
                assertEquals(List.of("arc enemy 200.0/100.0 0,0"), fire(b, CHAINS.get(Math.min(c, 1)).get(), beam));
            }
        }
    }

    @Test
    void chainArcsPierceShieldsWhenTheirRollPasses() {
        for (Supplier<BeamEffectPlugin> chain : CHAINS) {
            Battle b = battle(5f);
            assertEquals(List.of("arc-pierce enemy 200.0/100.0 0,0", "arc missile 100.0/50.0 380,0",
                    "arc-pierce enemy 50.0/25.0 420,-80", "arc missile 25.0/12.5 500,0"), fire(b, chain.get(), b.beam()));
            b = battle(5f);
            b.enemy.getShield().toggleOff();
            assertEquals(CHAIN, fire(b, chain.get(), b.beam()));
        }
        Battle b = battle(5f);
        assertEquals(List.of("arc fighter 200.0/100.0 0,0", "arc-pierce enemy 100.0/50.0 400,150",
                "arc missile 50.0/25.0 500,0", "arc-pierce enemy 25.0/12.5 420,-80"),
                fire(b, new ChainLightningBeamEffectV2(), untargeted(b)));
    }

    @Test
    void chainIntervalIsFedByTheFirstBrightFrameOfEachRunOnATarget() {
        for (Supplier<BeamEffectPlugin> chain : CHAINS) {
            Battle b = battle(0f);
            BeamAPI beam = b.beam();
            frames(b, chain.get(), beam, 300, 1, 0.1f);
            assertEquals(List.of(), arcs(b));
            // a dim frame between bright ones starts a new run: 300 runs, 30 s
            BeamEffectPlugin effect = chain.get();
            for (int i = 0; i < 600; i++) {
                beam.setBrightness(i % 2 == 0 ? 1f : 0.5f);
                frame(b, effect, beam, 0.1f);
            }
            assertFalse(arcs(b).isEmpty());
            // a first run of 2 s elapses a fresh interval once: about four in five of 500 make a chain
            b = battle(0f);
            beam = b.beam();
            for (int i = 0; i < 500; i++) frame(b, chain.get(), beam, 2f);
            int chains = arcs(b).size() / CHAIN.size();
            assertTrue(chains > 340 && chains < 460, "chains " + chains);
        }
        // V1 without a damage target: 0.9 s of runs neither fire nor count toward the 1 to 1.5 s
        for (int k = 0; k < 10; k++) {
            Battle b = battle(0f);
            BeamAPI beam = untargeted(b);
            BeamEffectPlugin effect = new ChainLightningBeamEffect();
            frames(b, effect, beam, 18, 2, 0.1f);
            beam.setDamageTarget(b.enemy);
            frames(b, effect, beam, 14, 2, 0.1f);
            assertEquals(List.of(), b.engine.getEntries());
        }
    }
}
