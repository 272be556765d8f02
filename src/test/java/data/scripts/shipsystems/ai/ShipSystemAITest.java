/*
 * The ship-system AIs, started as the game starts them (init once, then advance every
 * frame) on the example's battle: flux level 0.6, the enemy target at 500 (radius 100), the enemy
 * fighter at about 427 (radius 20), the enemy missile at about 428, one weapon of range 1000.
 */
package data.scripts.shipsystems.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import example.ExampleGame;
import example.ExampleGame.Battle;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

/**
 * Drives three ship-system AIs through the example battle and checks when each one issues
 * USE_SYSTEM. Each test calls start for a fresh Battle and AI, then calls check, which advances
 * the AI once and counts the commands it added to the player ship. assertGated sets cooldown,
 * empty ammo, active state and a missing target one at a time, clearing each before the next, so
 * exactly one condition blocks each check. Flux levels, distances and the state of the fighter or
 * missile are moved to either side of each threshold to pin the point where firing begins.
 */
class ShipSystemAITest {

    private ShipSystemAIScript ai;
    private Battle b;

    /**
     * Call this before check or flux: it replaces both the AI and the battle, so no state carries
     * over from an earlier run.
     */
    private void start(ShipSystemAIScript script) {
        ai = script;
        b = new Battle();
        ai.init(b.player, b.system, new ShipwideAIFlags(), b.engine);
    }

    /** One advance; the commands that it gave. An advance of the longest interval is one check. */
    private int check(float seconds, ShipAPI target) {
        // The command list only grows, so the difference from the count taken here is what this
        // one advance issued.
        int before = b.player.getCommands().size();
        // Null missile-danger and collision-danger directions, so only the target argument varies
        // between checks.
        ai.advance(seconds, null, null, target);
        return b.player.getCommands().size() - before;
    }

    private void flux(float level) {
        // Current flux is level × 10000, so 0.6 gives 6000; the tests read the result as a flux
        // fraction.
        b.player.getFluxTracker().setCurrFlux(level * 10000f);
    }

    /**
     * Two seconds of frames with the enemy as target, as the game runs it; then fresh AIs, which
     * the battle makes fire: no check before min, one by max.
     */
    private void runsAsInTheGame(Supplier<ShipSystemAIScript> script, float min, float max) {
        start(script.get());
        // The engine steps first in each frame, so entities have moved before the AI sees them.
        for (int i = 0; i < 120; i++) {
            b.engine.advance(ExampleGame.FRAME);
            ai.advance(ExampleGame.FRAME, null, null, b.enemy);
        }
        assertFalse(b.player.getCommands().isEmpty());
        // A command other than USE_SYSTEM fails the test.
        assertTrue(b.player.getCommands().stream().allMatch(c -> c == ShipCommand.USE_SYSTEM));
        // Twenty fresh AIs. The first advance stops just short of min and must give nothing. The
        // second brings the total to max + 0.001 and must fire exactly once. For the temporal jets
        // that is 0.39, then 0.311, a total of 0.701.
        for (int i = 0; i < 20; i++) {
            start(script.get());
            assertEquals(0, check(min - 0.01f, b.enemy));
            assertEquals(1, check(max - min + 0.011f, b.enemy));
        }
    }

    /** Cooldown, no charges, system on, no target: each alone holds back a check that would fire. */
    private void assertGated(float max) {
        // Each blocker is set, met with an advance of the full max, then cleared. The final check
        // proves the AI would fire with none of them set.
        b.system.setCooldownRemaining(0.1f);
        assertEquals(0, check(max, b.enemy));
        b.system.setCooldownRemaining(0f);
        b.system.setOutOfAmmo(true);
        assertEquals(0, check(max, b.enemy));
        b.system.setOutOfAmmo(false);
        b.system.setActive(true);
        assertEquals(0, check(max, b.enemy));
        b.system.setActive(false);
        assertEquals(0, check(max, null));
        assertEquals(1, check(max, b.enemy));
    }

    @Test
    void temporalJetsRunAsInTheGame() {
        runsAsInTheGame(TemporalDisplacementJetsAI::new, 0.4f, 0.7f);
    }

    @Test
    void temporalJetsFireAboveHalfFluxOrBeyond600WhenReady() {
        start(new TemporalDisplacementJetsAI());
        assertGated(0.7f);
        // At 0.5 the flux rule fails, and the enemy at 500 is still inside 600.
        flux(0.5f); // neither rule
        assertEquals(0, check(0.7f, b.enemy));
        // Location 600 gives nothing and 601 fires, so the distance rule is strict.
        b.enemy.getLocation().set(600f, 0f);
        assertEquals(0, check(0.7f, b.enemy));
        b.enemy.getLocation().set(601f, 0f);
        assertEquals(1, check(0.7f, b.enemy));
        flux(0.51f); // both rules: still one command
        assertEquals(1, check(0.7f, b.enemy));
    }

    @Test
    void repulsionJetsRunAsInTheGame() {
        runsAsInTheGame(RepulsionPlasmaJetsAI::new, 0.5f, 0.8f);
    }

    @Test
    void repulsionJetsCountEnemyShipsAndMissiles() {
        start(new RepulsionPlasmaJetsAI());
        assertGated(0.8f);
        flux(0.5f); // only the counts decide: two enemies fire, one enemy and one missile do not
        // A hulked, phased or friendly fighter stops counting, which leaves one enemy and one
        // missile, and that is too few to fire.
        b.fighter.setHulk(true);
        assertEquals(0, check(0.8f, b.enemy));
        b.fighter.setHulk(false);
        b.fighter.setPhased(true);
        assertEquals(0, check(0.8f, b.enemy));
        b.fighter.setPhased(false);
        b.fighter.setOwner(0);
        assertEquals(0, check(0.8f, b.enemy));
        b.fighter.setOwner(1);
        // The fighter counts at x = 520 but not at 521.
        b.fighter.getLocation().set(521f, 0f);
        assertEquals(0, check(0.8f, b.enemy));
        b.fighter.getLocation().set(520f, 0f);
        assertEquals(1, check(0.8f, b.enemy));
        b.fighter.setHulk(true);
        // A second missile stands in for the hulked fighter. It counts at (0, 800) but not at (0,
        // 801), and it does not count when its owner is 0.
        MissileAPI second = new MissileAPI(null, null, new Vector2f(0f, 800f), 100f, 0f);
        second.setOwner(1);
        b.engine.addEntity(second);
        assertEquals(1, check(0.8f, b.enemy));
        second.setOwner(0);
        assertEquals(0, check(0.8f, b.enemy));
        second.setOwner(1);
        second.getLocation().set(0f, 801f);
        assertEquals(0, check(0.8f, b.enemy));
    }

    @Test
    void repulsionJetsFluxAndDistanceRules() {
        start(new RepulsionPlasmaJetsAI());
        b.fighter.setHulk(true); // one enemy and one missile near
        // With one enemy and one missile near, flux must exceed 0.8: 0.8 gives nothing and 0.81
        // fires.
        flux(0.8f);
        assertEquals(0, check(0.8f, b.enemy));
        flux(0.81f);
        assertEquals(1, check(0.8f, b.enemy));
        b.enemy.setHulk(true); // no enemy near
        assertEquals(0, check(0.8f, b.enemy));
        b.enemy.setHulk(false);
        // At flux 0.29 the enemy fires the system at 500 and at 700 but not at 300. At flux 0.5 it
        // does not fire at 700 but does at 701.
        flux(0.3f);
        assertEquals(0, check(0.8f, b.enemy));
        flux(0.29f);
        assertEquals(1, check(0.8f, b.enemy));
        b.enemy.getLocation().set(300f, 0f);
        assertEquals(0, check(0.8f, b.enemy));
        b.enemy.getLocation().set(700f, 0f);
        assertEquals(1, check(0.8f, b.enemy));
        flux(0.5f);
        assertEquals(0, check(0.8f, b.enemy));
        b.enemy.getLocation().set(701f, 0f);
        assertEquals(1, check(0.8f, b.enemy));
        b.fighter.setHulk(false);
        b.fighter.getLocation().set(0f, 100f);
        flux(0.9f); // high flux and two enemies: one command
        assertEquals(1, check(0.8f, b.enemy));
    }

    @Test
    void demonLordRunsAsInTheGame() {
        runsAsInTheGame(DemonLordAssaultAI::new, 0.3f, 0.5f);
    }

    @Test
    void demonLordTurnsOnForEnemyShipOrLiveMissileWithin1000() {
        // These checks pass a null target, so only nearby enemy ships and missiles decide turning
        // the system on.
        start(new DemonLordAssaultAI());
        b.system.setCooldownRemaining(0.1f);
        assertEquals(0, check(0.5f, null));
        b.system.setCooldownRemaining(0f);
        b.system.setOutOfAmmo(true);
        assertEquals(0, check(0.5f, null));
        b.system.setOutOfAmmo(false);
        b.enemy.setHulk(true);
        b.fighter.setOwner(0); // the missile alone
        assertEquals(1, check(0.5f, null));
        // A fading, expired or friendly missile does not count. A live enemy one counts at (0,
        // 1000) but not at (0, 1001).
        b.missile.setFading(true);
        assertEquals(0, check(0.5f, null));
        b.missile.setFading(false);
        b.missile.setExpired(true);
        assertEquals(0, check(0.5f, null));
        b.missile.setExpired(false);
        b.missile.setOwner(0);
        assertEquals(0, check(0.5f, null));
        b.missile.setOwner(1);
        b.missile.getLocation().set(0f, 1000f);
        assertEquals(1, check(0.5f, null));
        b.missile.getLocation().set(0f, 1001f);
        assertEquals(0, check(0.5f, null));
        b.enemy.setHulk(false);
        // An enemy ship fires the system at 1100 but not at 1101. That limit is 100 beyond the
        // missile's, equal to the enemy's radius, and phasing hides the ship.
        b.enemy.getLocation().set(1100f, 0f);
        assertEquals(1, check(0.5f, null));
        b.enemy.setPhased(true);
        assertEquals(0, check(0.5f, null));
        b.enemy.setPhased(false);
        b.enemy.getLocation().set(1101f, 0f);
        assertEquals(0, check(0.5f, null));
    }

    @Test
    void demonLordTurnsOffWithoutTargetOrWhenTargetLeavesReach() {
        start(new DemonLordAssaultAI());
        // With the system active, the same USE_SYSTEM command now turns it off.
        b.system.setActive(true);
        assertEquals(0, check(0.5f, b.enemy)); // enemies near do not turn it on a second time
        b.system.setCooldownRemaining(0.1f);
        // With a null target only the cooldown prevents the switch-off, and once the cooldown is
        // cleared one command is issued.
        assertEquals(0, check(0.5f, null));
        b.system.setCooldownRemaining(0f);
        assertEquals(1, check(0.5f, null));
        // The enemy moves away at 10 and the weapon range is 1000: the system stays on at 1500 and
        // turns off at 1501.
        b.enemy.getLocation().set(1500f, 0f);
        b.enemy.getVelocity().set(10f, 0f);
        assertEquals(0, check(0.5f, b.enemy));
        b.enemy.getLocation().set(1501f, 0f);
        assertEquals(1, check(0.5f, b.enemy));
        // With the player moving at the same velocity of 10, the system stays on at 1501.
        b.player.getVelocity().set(10f, 0f);
        assertEquals(0, check(0.5f, b.enemy));
        b.player.getVelocity().set(0f, 0f);
        // Weapons of range 1200 and 300 raise the reach by 200: 1501 now stays on and 1701 turns
        // off.
        new WeaponAPI(b.player, "LONG", 10f, 1200f);
        new WeaponAPI(b.player, "SHORT", 10f, 300f); // the longest, 1200, counts
        assertEquals(0, check(0.5f, b.enemy));
        b.enemy.getLocation().set(1701f, 0f);
        assertEquals(1, check(0.5f, b.enemy));
    }
}
