/*
 * Drives ship-system stat scripts in an example battle and checks the modifiers each state
 * applies, what unapply leaves, and the engine plugins, custom-data keys, status lines and
 * listeners some scripts create. Every test gets a fresh battle in setUp, with st bound to the
 * player's stats. The frame helper advances the engine before calling apply, so scripts that read
 * elapsed time see the amount just stepped. Several systems do their work in unapply, keeping
 * state in ship or engine custom data and ending it through a per-ship plugin that the engine
 * advances.
 */
package data.scripts.shipsystems;

import static data.scripts.shipsystems.HighEnergyFocus_asihn.*;
import static example.ExampleGame.FRAME;
import static org.junit.jupiter.api.Assertions.*;

import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript.State;

import data.scripts.util.asihn_ShroudUtil;

import example.ExampleGame;

import java.awt.Color;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

class ShipSystemStatsTest {

    /**
     * Id passed to every apply and unapply, under which the scripts register modifiers and later
     * remove them.
     */
    private static final String ID = "test_system";

    private ExampleGame.Battle b;
    /**
     * Re-read after each new battle, since setUp rebuilds the player.
     */
    private MutableShipStatsAPI st;

    @BeforeEach
    void setUp() {
        b = new ExampleGame.Battle();
        st = b.player.getMutableStats();
    }

    /**
     * Engine first, then apply, matching how the game runs a system each frame.
     */
    private void frame(ShipSystemStatsScript s, float amount, State state, float level) {
        b.engine.advance(amount);
        s.apply(st, ID, state, level);
    }

    private static void assertUnmodified(MutableStat... stats) {
        for (MutableStat stat : stats) assertFalse(stat.isModified(), stat.toString());
    }

    private DamagingProjectileAPI shot(ShipAPI source, float x, float y) {
        // Added to the engine so scripts that scan the engine's projectiles find it.
        DamagingProjectileAPI p = new DamagingProjectileAPI(null, source, new Vector2f(x, y), 100f, 0f);
        b.engine.addEntity(p);
        return p;
    }

    /** A hit of the player's, handed to its damage-dealt listeners as the game does. */
    private boolean hardFlux(Object param) {
        // A 100-damage hit on the enemy at (380, 0); a true result means some listener forced it
        // to hard flux.
        DamageAPI damage = new DamageAPI(100f);
        for (DamageDealtModifier l : b.player.getListeners(DamageDealtModifier.class)) {
            l.modifyDamageDealt(param, b.enemy, damage, new Vector2f(380f, 0f), true);
        }
        return damage.isForceHardFlux();
    }

    @Test
    void demonLordAssaultScalesSixStatsAndLeavesAllButSpeedThroughOut() {
        DemonLordAssaultStats s = new DemonLordAssaultStats();
        // At full level max speed reads 400, double the player's 200 base, acceleration reads 200,
        // and the damage-taken and range stats all read 0.8.
        s.apply(st, ID, State.ACTIVE, 1f);
        assertEquals(400f, st.getMaxSpeed().getModifiedValue(), 1e-3f);
        assertEquals(200f, st.getAcceleration().getModifiedValue(), 1e-3f);
        for (MutableStat stat : new MutableStat[]{st.getArmorDamageTakenMult(), st.getHullDamageTakenMult(),
                st.getBallisticWeaponRangeBonus(), st.getEnergyWeaponRangeBonus()}) {
            assertEquals(0.8f, stat.getModifiedValue(), 1e-5f);
        }
        // At level 0.5 the text shows +50% speed and -10% damage taken, half of the full-level
        // +100% and -20%; there are four lines, then null.
        assertEquals("魔王冲锋：最大速度 +50%", s.getStatusData(0, State.ACTIVE, 0.5f).text);
        assertEquals("加速度 +50%", s.getStatusData(1, State.ACTIVE, 0.5f).text);
        assertEquals("护甲/结构受伤 -10%/-10%", s.getStatusData(2, State.ACTIVE, 0.5f).text);
        assertTrue(s.getStatusData(3, State.ACTIVE, 0.5f).text.startsWith("武器射程 -"));
        assertNull(s.getStatusData(4, State.ACTIVE, 0.5f));

        // OUT removes only the speed bonus; acceleration and the damage-taken cut stay at their
        // full value until unapply clears them.
        s.apply(st, ID, State.OUT, 0.5f);
        assertUnmodified(st.getMaxSpeed());
        assertEquals(200f, st.getAcceleration().getModifiedValue(), 1e-3f);
        assertEquals(0.8f, st.getHullDamageTakenMult().getModifiedValue(), 1e-5f);
        s.unapply(st, ID);
        assertUnmodified(st.getAcceleration(), st.getArmorDamageTakenMult(), st.getHullDamageTakenMult(),
                st.getBallisticWeaponRangeBonus(), st.getEnergyWeaponRangeBonus());
    }

    @Test
    void alchemicalOverloadCountsTenSecondsDownThroughOnePlugin() {
        AlchemicalOverload_asihn s = new AlchemicalOverload_asihn();
        // apply changes nothing here; unapply starts the bonus, adding 50% missile damage and one
        // engine plugin that counts a 10 s timer in the player's custom data.
        s.apply(st, ID, State.ACTIVE, 1f);
        assertUnmodified(st.getMissileWeaponDamageMult());
        s.unapply(st, ID);
        assertEquals(1.5f, st.getMissileWeaponDamageMult().getModifiedValue(), 1e-5f);
        assertEquals(1, b.engine.getPlugins().size());
        b.engine.advance(0.5f);
        assertEquals(9.5f, b.player.getCustomData().get("asihn_alchemical_overload_timer"));
        // Both sides format through String.format with the default locale, so the check holds
        // where the decimal separator is a comma.
        assertTrue(b.engine.getStatuses().get("asihn_alchemical_overload").endsWith("(" + String.format("%.1f", 9.5f) + "s)"));

        // A second unapply resets the timer to 10 instead of adding a second plugin.
        s.unapply(st, ID);
        assertEquals(10f, b.player.getCustomData().get("asihn_alchemical_overload_timer"));
        assertEquals(1, b.engine.getPlugins().size());
        // 19 steps of 0.5 s leave 0.5 s, so the bonus holds; the twentieth ends it, clearing the
        // modifier, the custom data and the plugin.
        for (int i = 0; i < 19; i++) b.engine.advance(0.5f);
        assertEquals(1.5f, st.getMissileWeaponDamageMult().getModifiedValue(), 1e-5f);
        b.engine.advance(0.5f);
        assertUnmodified(st.getMissileWeaponDamageMult());
        assertTrue(b.player.getCustomData().isEmpty());
        assertTrue(b.engine.getPlugins().isEmpty());
    }

    @Test
    void alchemicalOverloadShowsOnlyForThePlayerEndsOnDeathAndSkipsHulks() {
        AlchemicalOverload_asihn s = new AlchemicalOverload_asihn();
        // The enemy's overload runs but shows no status, as only the player's is displayed; once
        // the enemy dies the next frame removes its bonus, data and plugin.
        s.unapply(b.enemy.getMutableStats(), ID);
        b.engine.advance(FRAME);
        assertTrue(b.engine.getStatuses().isEmpty());
        b.enemy.setAlive(false);
        b.engine.advance(FRAME);
        assertUnmodified(b.enemy.getMutableStats().getMissileWeaponDamageMult());
        assertTrue(b.enemy.getCustomData().isEmpty());
        assertTrue(b.engine.getPlugins().isEmpty());

        // For a hulk, unapply starts nothing.
        b.fighter.setHulk(true);
        s.unapply(b.fighter.getMutableStats(), ID);
        assertUnmodified(b.fighter.getMutableStats().getMissileWeaponDamageMult());
        assertTrue(b.engine.getPlugins().isEmpty());
    }

    @Test
    void phaseTeleporterCyclesLayersUnderOneIdAndNamesThemForThePlayer() {
        PhaseTeleporterStats_asihn s = new PhaseTeleporterStats_asihn();
        // apply changes nothing; each unapply moves to the next layer, wrapping from 4 back to 0.
        s.apply(st, ID, State.ACTIVE, 1f);
        assertUnmodified(st.getMaxSpeed());
        int[] layers = {1, 2, 3, 4, 0, 1};
        String[] status = {
                "疾行: -20% 散福能  +30% 最大速度  +30% 加速度",
                "锐利: +50% 散福能  +25% 能量伤害  +15% 射程",
                "扩容: +100% 散福能  -30% 能量伤害  +50% 幅能容量",
                "归零: 无加成",
                "灼热: -30% 散福能  -30% 最大速度  +30% 时间流速",
                "疾行: -20% 散福能  +30% 最大速度  +30% 加速度"};
        // From the 200 base, +30% gives 260 on layer 1 and -30% gives 140 on layer 0; flux
        // capacity is 15000 only on layer 3, 10000 x 1.5.
        float[] speed = {260f, 200f, 200f, 200f, 140f, 260f};
        for (int i = 0; i < layers.length; i++) {
            s.unapply(st, ID);
            b.engine.advance(FRAME);
            assertEquals(layers[i], b.player.getCustomData().get("asihn_phase_boost_stacks"));
            assertEquals("相位传送：" + status[i], b.engine.getStatuses().get("asihn_phase_boost"));
            assertEquals(speed[i], st.getMaxSpeed().getModifiedValue(), 1e-3f);
            assertEquals(layers[i] == 3 ? 15000f : 10000f, st.getFluxCapacity().getModifiedValue(), 1e-2f);
        }
        // All six activations share one plugin.
        assertEquals(1, b.engine.getPlugins().size());
    }

    @Test
    void phaseTeleporterPluginPerShipShowsNothingForOthersAndEndsWithItsShip() {
        PhaseTeleporterStats_asihn s = new PhaseTeleporterStats_asihn();
        // Each ship using the system gets its own plugin; the player's goes when it dies, the
        // status map is then empty as the enemy's is never shown, and the enemy's goes once it is
        // a hulk.
        s.unapply(b.enemy.getMutableStats(), ID);
        s.unapply(st, ID);
        assertEquals(2, b.engine.getPlugins().size());
        b.player.setAlive(false);
        b.engine.advance(FRAME);
        assertEquals(1, b.engine.getPlugins().size());
        assertTrue(b.engine.getStatuses().isEmpty());
        b.enemy.setHulk(true);
        b.engine.advance(FRAME);
        assertTrue(b.engine.getPlugins().isEmpty());
    }

    @Test
    void highEnergyFocusKeepsOneColourPerActivationAndDrivesTheCore() {
        HighEnergyFocus_asihn s = new HighEnergyFocus_asihn();
        // IN picks the core colour; the ACTIVE frame must keep the same object, and only ACTIVE
        // emits the zero-damage arc.
        frame(s, 0.05f, State.IN, 0.5f);
        Color colour = (Color) b.player.getCustomData().get(KEY_CORE_COLOR);
        assertTrue(b.engine.getEntries("arc").isEmpty());
        frame(s, 0.05f, State.ACTIVE, 1f);
        assertSame(colour, b.player.getCustomData().get(KEY_CORE_COLOR));
        assertEquals(1, b.engine.getEntries("arc").size());
        assertEquals(0f, b.engine.getEntries("arc").get(0).amount);
        assertEquals(4.5f, b.weapon.getCurrAngle(), 1e-3f);
        // The core sprite takes the picked colour at alpha 128, with glow at 1.
        assertEquals(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 128), b.weapon.getSprite().getColor());
        assertEquals(1f, b.weapon.getGlowAmount());
        asihn_ShroudUtil shroud = (asihn_ShroudUtil) b.player.getCustomData().get(KEY_SHROUD);
        assertTrue(b.engine.getPlugins().contains(shroud));
        String title = "你抽到了[" + colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue() + "]";
        assertTrue(b.engine.getStatuses().get("asihn_highenergyfocus").startsWith(title));

        // With the system on and a stored chance of 100, the listener the script added forces a
        // beam hit to hard flux.
        b.system.setActive(true);
        b.player.setCustomData(KEY_FLUX_CONV, 100f);
        assertTrue(hardFlux(b.beam()));

        // OUT emits no new arc and removes the shroud from custom data.
        frame(s, 0.1f, State.OUT, 0f);
        assertEquals(1, b.engine.getEntries("arc").size());
        assertNull(b.player.getCustomData().get(KEY_SHROUD));
        s.unapply(st, ID);
        assertUnmodified(st.getHullDamageTakenMult(), st.getArmorDamageTakenMult(), st.getEnergyWeaponDamageMult());
        assertEquals(Color.WHITE, b.weapon.getSprite().getColor());
        assertEquals(0f, b.weapon.getGlowAmount());
        for (String key : new String[]{KEY_CORE_COLOR, KEY_FLUX_CONV, KEY_ARC_TIMER, KEY_SHROUD}) {
            assertNull(b.player.getCustomData().get(key), key);
        }
        // The shroud plugin keeps running after unapply and expires within two more seconds,
        // leaving the engine's plugin list.
        b.settle(2f);
        assertTrue(shroud.isExpired());
        assertFalse(b.engine.getPlugins().contains(shroud));

        // A new activation picks a new colour, and the hard-flux listener is still there only
        // once.
        frame(s, 0.05f, State.IN, 0.5f);
        assertNotSame(colour, b.player.getCustomData().get(KEY_CORE_COLOR));
        assertEquals(1, b.player.getListeners(BeamHardFluxListener.class).size());
    }

    @Test
    void highEnergyFocusScalesStatsFromTheColourAndWithoutCoreOnlyChangesStats() {
        HighEnergyFocus_asihn s = new HighEnergyFocus_asihn();
        // With no weapons there is no core, so the frame only changes stats: no arcs and no
        // plugins.
        b.player.getAllWeapons().clear();
        // Red and blue as far from the reference colour as they go, green on it.
        b.player.setCustomData(KEY_CORE_COLOR, new Color(255, 166, 0));
        frame(s, 0.2f, State.ACTIVE, 0.5f);
        // At level 0.5 the colour's full values (100% reduction, +50% energy, hard-flux chance
        // 100) are halved: damage taken 0.5, energy damage 1.25, stored chance 50, while the
        // status shows the full values.
        assertEquals(0.5f, st.getHullDamageTakenMult().getModifiedValue(), 1e-5f);
        assertEquals(0.5f, st.getArmorDamageTakenMult().getModifiedValue(), 1e-5f);
        assertEquals(1.25f, st.getEnergyWeaponDamageMult().getModifiedValue(), 1e-5f);
        assertEquals(50f, (Float) b.player.getCustomData().get(KEY_FLUX_CONV), 1e-3f);
        assertEquals("你抽到了[255,166,0]: 减伤 100%  能量 +50%  硬辐能 100%", b.engine.getStatuses().get("asihn_highenergyfocus"));
        assertTrue(b.engine.getEntries("arc").isEmpty());
        assertTrue(b.engine.getPlugins().isEmpty());
    }

    @Test
    void beamHardFluxListenerActsOnlyOnOwnBeamsWhileTheSystemIsOn() {
        b.player.addListener(new BeamHardFluxListener());
        b.system.setActive(true);
        assertTrue(hardFlux(b.beam()), "no chance stored counts as 100");
        // A stored chance of 0 never forces; a projectile is not a beam; and with the system off
        // nothing is forced.
        b.player.setCustomData(KEY_FLUX_CONV, 0f);
        assertFalse(hardFlux(b.beam()));
        b.player.setCustomData(KEY_FLUX_CONV, 100f);
        assertFalse(hardFlux(b.shot(b.enemy)));
        b.system.setActive(false);
        assertFalse(hardFlux(b.beam()));
    }

    @Test
    void repulsionJetsPushShipsBrakeEnemyShotsAndHoldStillThroughOut() {
        RepulsionPlasmaJetsStats s = new RepulsionPlasmaJetsStats();
        // Advancing 0.1 s first gives apply a frame length to scale the pushes by.
        b.engine.advance(0.1f);
        b.missile.getVelocity().set(-100f, 0f);
        s.apply(st, ID, State.ACTIVE, 1f);
        // At full level time runs at 2x and max speed reads 325, 1.625 times the 200 base.
        assertEquals(2f, st.getTimeMult().getModifiedValue(), 1e-5f);
        assertEquals(325f, st.getMaxSpeed().getModifiedValue(), 1e-3f);
        // 1200 x mass 1/(1 + 1000/500) x edge (1 - 400/600) x 0.1 s, away from the player.
        assertEquals(13.333f, b.enemy.getVelocity().x, 1e-2f);
        // Fighter: x0.6, mass 50, edge 407.2 of 600, along (400, 150).
        assertEquals(19.694f, b.fighter.getVelocity().x, 1e-2f);
        assertEquals(7.385f, b.fighter.getVelocity().y, 1e-2f);
        // Missile: x0.25, no mass counts as 10, 427.6 of 800, against its heading.
        assertEquals(-86.70f, b.missile.getVelocity().x, 1e-2f);
        // apply alone emits no particles; the next full frame emits 320.
        assertTrue(b.engine.getEntries("particle").isEmpty());
        frame(s, 0.1f, State.ACTIVE, 1f);
        assertEquals(320, b.engine.getEntries("particle").size());

        Vector2f enemyVel = new Vector2f(b.enemy.getVelocity()), missileVel = new Vector2f(b.missile.getVelocity());
        // Two OUT frames push and brake nothing and add no particles, and the time mult stays at 2
        // despite level 0.5.
        for (int i = 0; i < 2; i++) frame(s, 0.1f, State.OUT, 0.5f);
        assertEquals(enemyVel, b.enemy.getVelocity());
        assertEquals(missileVel, b.missile.getVelocity());
        assertEquals(320, b.engine.getEntries("particle").size());
        assertEquals(2f, st.getTimeMult().getModifiedValue(), 1e-5f);
        s.unapply(st, ID);
        assertUnmodified(st.getTimeMult(), st.getMaxSpeed(), st.getAcceleration(), st.getDeceleration(),
                st.getTurnAcceleration(), st.getMaxTurnRate());
    }

    @Test
    void repulsionJetsReachShipEdgesWithin600AndBrakeOnlyLiveEnemyShotsWithin800() {
        RepulsionPlasmaJetsStats s = new RepulsionPlasmaJetsStats();
        // near is 760 away with radius 200, so its edge is at 560, inside 600; far is about 778
        // away less 150, so its edge is at about 628, outside.
        ShipAPI near = new ShipAPI("near", new Vector2f(0f, 760f), 200f);
        ShipAPI far = new ShipAPI("far", new Vector2f(-550f, -550f), 150f);
        near.setMass(500f);
        far.setMass(500f);
        b.engine.addEntity(near);
        b.engine.addEntity(far);
        DamagingProjectileAPI close = shot(b.enemy, 100f, 0f), fading = shot(b.enemy, 0f, 100f),
                expired = shot(b.enemy, 0f, -100f), own = shot(b.player, -100f, 0f),
                inside = shot(b.enemy, 790f, 0f), outside = shot(b.enemy, 0f, 810f);
        fading.setFading(true);
        expired.setExpired(true);
        b.engine.advance(0.5f);
        // After the 0.5 s frame every shot is set to -1000 along x, so any braking shows as a
        // change.
        for (DamagingProjectileAPI p : b.engine.getProjectiles()) p.getVelocity().set(-1000f, 0f);
        s.apply(st, ID, State.ACTIVE, 0.5f);

        assertEquals(1.25f, st.getTimeMult().getModifiedValue(), 1e-5f);
        assertTrue(near.getVelocity().y > 0f);
        assertEquals(0f, far.getVelocity().length());
        // 1200 x 0.95 x 0.25 x 0.875 x 0.5 s = 125, capped at 100.
        assertEquals(-900f, close.getVelocity().x, 1e-3f);
        assertTrue(inside.getVelocity().x > -1000f);
        // Fading, expired, the player's own and the one at 810, beyond 800, keep -1000, while the
        // one at 790 is braked.
        for (DamagingProjectileAPI p : new DamagingProjectileAPI[]{fading, expired, own, outside}) {
            assertEquals(-1000f, p.getVelocity().x);
        }
    }

    @Test
    void temporalJetsVentToHalfOfMaxFluxPerActivation() {
        TemporalDisplacementJetsStats s = new TemporalDisplacementJetsStats();
        // Engine custom data under this ship-named key holds the flux vented in the current
        // activation.
        String key = "TemporalDisplacementJets_player";
        frame(s, 0.5f, State.IN, 0.5f);
        assertEquals(1.375f, st.getTimeMult().getModifiedValue(), 1e-5f);
        // 1000 vented in 0.5 s, a rate of 2000 a second; the cap is half of the 10000 max flux,
        // 5000, so the vented share is 1000 / 5000 = 0.2.
        assertEquals(5000f, b.player.getFluxTracker().getCurrFlux(), 1e-2f);
        assertEquals(1000f, (Float) b.engine.getCustomData().get(key), 1e-2f);
        // 125 x vented share 0.2 x effect 0.5.
        assertEquals(212.5f, st.getMaxSpeed().getModifiedValue(), 1e-3f);

        // 1500 a frame: the third is trimmed to the cap, the fourth vents nothing.
        for (int i = 0; i < 4; i++) frame(s, 0.75f, State.ACTIVE, 1f);
        assertEquals(2.5f, st.getTimeMult().getModifiedValue(), 1e-5f);
        // Flux ends at 1000 with the vented total at the 5000 cap, and speed reads 200 + 125 x 1 x
        // 1 = 325.
        assertEquals(1000f, b.player.getFluxTracker().getCurrFlux(), 1e-2f);
        assertEquals(5000f, (Float) b.engine.getCustomData().get(key), 1e-2f);
        assertEquals(325f, st.getMaxSpeed().getModifiedValue(), 1e-3f);

        // OUT vents nothing and keeps the speed bonus.
        b.player.getFluxTracker().setCurrFlux(3000f);
        frame(s, 0.5f, State.OUT, 0.5f);
        assertEquals(3000f, b.player.getFluxTracker().getCurrFlux(), 1e-2f);
        assertEquals(325f, st.getMaxSpeed().getModifiedValue(), 1e-3f);
        s.unapply(st, ID);
        // unapply drops the key, so the next activation starts a fresh total.
        assertNull(b.engine.getCustomData().get(key));
        assertUnmodified(st.getTimeMult(), st.getMaxSpeed(), st.getAcceleration(), st.getDeceleration(),
                st.getTurnAcceleration(), st.getMaxTurnRate());

        // The new activation vents 1000 again (3000 to 2000), a share of 0.2 at level 1, so speed
        // reads 200 + 125 x 0.2 = 225.
        frame(s, 0.5f, State.ACTIVE, 1f);
        assertEquals(2000f, b.player.getFluxTracker().getCurrFlux(), 1e-2f);
        assertEquals(225f, st.getMaxSpeed().getModifiedValue(), 1e-3f);
    }
}
