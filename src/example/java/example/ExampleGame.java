/*
 * The game's part, in short: creates a combat script by its class name, as the game's data files
 * would, sets up a small battle on the stand-in engine and calls the script as the game calls its
 * kind, then prints what came back. Without an argument it runs every script in turn.
 */
package example;

import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript.State;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript.StatusData;

import data.scripts.combat.AlchemyMissileEffect;
import data.scripts.combat.AlchemyOnHitEffect;

import java.awt.Color;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class ExampleGame {

    public static final float FRAME = 1f / 60f;

    /** Every script of the mod, as the data files name them. */
    public static final String[] SCRIPTS = {
            "data.scripts.shipsystems.DemonLordAssaultStats",
            "data.scripts.shipsystems.AlchemicalOverload_asihn",
            "data.scripts.shipsystems.PhaseTeleporterStats_asihn",
            "data.scripts.shipsystems.HighEnergyFocus_asihn",
            "data.scripts.shipsystems.RepulsionPlasmaJetsStats",
            "data.scripts.shipsystems.TemporalDisplacementJetsStats",
            "data.scripts.shipsystems.ai.TemporalDisplacementJetsAI",
            "data.scripts.shipsystems.ai.RepulsionPlasmaJetsAI",
            "data.scripts.shipsystems.ai.DemonLordAssaultAI",
            "data.scripts.combat.AlchemyOnHitEffect",
            "data.scripts.combat.CommonEmpOnHitEffect",
            "data.scripts.combat.StrongerEmpOnHitEffect",
            "data.scripts.combat.HybridDamageOnHitEffect",
            "data.scripts.combat.LanceEffect",
            "data.scripts.combat.ChainLightningBeamEffect",
            "data.scripts.combat.ChainLightningBeamEffectV2",
            "data.scripts.combat.Decorativespin",
            "data.scripts.combat.PunctureWeaponEffect",
            "data.scripts.combat.AlchemyMissileEffect",
    };

    /** The on-hit effect that a weapon's projectile names in the data files. */
    private static final Map<String, String> ON_HIT = Map.of(
            "data.scripts.combat.AlchemyMissileEffect", "data.scripts.combat.AlchemyOnHitEffect");

    /**
     * A small battle: the player's ship (shield, flux, system, a weapon on slot CORE) facing an
     * enemy ship with a shield and armor, an enemy fighter and an enemy missile near it.
     */
    public static class Battle {
        public final CombatEngineAPI engine = new CombatEngineAPI();
        public final ShipAPI player = new ShipAPI("player", new Vector2f(0f, 0f), 100f);
        public final ShipAPI enemy = new ShipAPI("enemy", new Vector2f(500f, 0f), 100f);
        public final ShipAPI fighter = new ShipAPI("fighter", new Vector2f(400f, 150f), 20f);
        public final MissileAPI missile = new MissileAPI(null, null, new Vector2f(420f, -80f), 100f, 0f);
        public final ShipSystemAPI system = new ShipSystemAPI();
        public final WeaponAPI weapon = new WeaponAPI(player, "CORE", 400f, 1000f);

        public Battle() {
            setUp(player, 0, 500f, 10000f, 500f);
            player.setShield(new ShieldAPI(player, 120f, 0f, 180f));
            player.setSystem(system);
            player.getFluxTracker().setCurrFlux(6000f);
            weapon.getSpec().setGlowColor(new Color(255, 120, 60));
            weapon.getDerivedStats().set(400f, 200f);
            weapon.setAmmo(10);

            setUp(enemy, 1, 1000f, 8000f, 400f);
            enemy.setShield(new ShieldAPI(enemy, 120f, 180f, 180f));
            enemy.setArmorGrid(new ArmorGridAPI(enemy, 12, 12, 15f, 50f));
            enemy.getFluxTracker().setCurrFlux(4000f);

            setUp(fighter, 1, 50f, 100f, 10f);
            fighter.setFighter(true);

            missile.setOwner(1);
            missile.setSpec(new MissileSpecAPI(new Color(255, 80, 40)));

            engine.setPlayerShip(player);
            for (CombatEntityAPI e : new CombatEntityAPI[]{player, enemy, fighter, missile}) engine.addEntity(e);
        }

        private static void setUp(ShipAPI ship, int owner, float mass, float fluxCapacity, float dissipation) {
            ship.setOwner(owner);
            ship.setMass(mass);
            MutableShipStatsAPI stats = ship.getMutableStats();
            stats.getFluxCapacity().setBaseValue(fluxCapacity);
            stats.getFluxDissipation().setBaseValue(dissipation);
            stats.getMaxSpeed().setBaseValue(200f);
            stats.getAcceleration().setBaseValue(100f);
            stats.getDeceleration().setBaseValue(100f);
        }

        /** A shot of the player's weapon, aimed at the target at 1000 units a second. */
        public DamagingProjectileAPI shot(CombatEntityAPI target) {
            DamagingProjectileAPI shot = new DamagingProjectileAPI(weapon, player, weapon.getFirePoint(0), 400f, 200f);
            shot.setProjectileSpec(new ProjectileSpecAPI(new Color(255, 200, 150), new Color(255, 120, 60), 10f));
            Vector2f.sub(target.getLocation(), shot.getLocation(), shot.getVelocity()).normalise();
            shot.getVelocity().scale(1000f);
            engine.addEntity(shot);
            return shot;
        }

        /** A beam of the player's weapon at full brightness, ending on the enemy's shield. */
        public BeamAPI beam() {
            BeamAPI beam = new BeamAPI(weapon);
            beam.getFrom().set(player.getLocation());
            beam.getRayEndPrevFrame().set(380f, 0f);
            beam.setDamageTarget(enemy);
            return beam;
        }

        /** Frames until no plugin is left in the engine, at most the given seconds. */
        public void settle(float seconds) {
            for (float t = 0f; t < seconds && !engine.getPlugins().isEmpty(); t += FRAME) engine.advance(FRAME);
        }
    }

    public static void main(String[] args) throws Exception {
        for (String name : args.length > 0 ? args : SCRIPTS) {
            System.out.println("=== " + name);
            run(name);
            System.out.println();
        }
    }

    public static Battle run(String className) throws Exception {
        Object script = Class.forName(className).getDeclaredConstructor().newInstance();
        // Each run stands for a game session of its own: the auras and hit flags that the mod
        // keeps in static collections start empty.
        AlchemyMissileEffect.ACTIVE_AURAS.clear();
        AlchemyOnHitEffect.HIT_FLAGS.clear();
        Battle b = new Battle();
        if (script instanceof ShipSystemStatsScript) runSystem(b, (ShipSystemStatsScript) script);
        else if (script instanceof ShipSystemAIScript) runAI(b, (ShipSystemAIScript) script);
        else if (script instanceof OnHitEffectPlugin) runOnHit(b, (OnHitEffectPlugin) script);
        else if (script instanceof BeamEffectPlugin) runBeam(b, (BeamEffectPlugin) script);
        else if (script instanceof EveryFrameWeaponEffectPlugin) runWeapon(b, (EveryFrameWeaponEffectPlugin) script, className);
        printEntries(b.engine.getEntries());
        return b;
    }

    /**
     * IN (0.5 s), ACTIVE (1 s) and OUT (0.5 s), a frame at a time; then unapply, a second of
     * frames, and frames until the plugins have finished.
     */
    private static void runSystem(Battle b, ShipSystemStatsScript script) {
        String id = "example_system";
        MutableShipStatsAPI stats = b.player.getMutableStats();
        b.system.setActive(true);
        for (int i = 1; i <= 120; i++) {
            b.engine.advance(FRAME);
            State state = i <= 30 ? State.IN : i <= 90 ? State.ACTIVE : State.OUT;
            float level = i <= 30 ? i / 30f : i <= 90 ? 1f : (120 - i) / 30f;
            script.apply(stats, id, state, level);
            if (i == 90) {
                System.out.println("at full effect:");
                for (int line = 0; ; line++) {
                    StatusData data = script.getStatusData(line, state, level);
                    if (data == null) break;
                    System.out.println("  status line " + line + ": " + data.text);
                }
                dealBeamHit(b);
                printShips(b);
            }
        }
        script.unapply(stats, id);
        b.system.setActive(false);
        System.out.println("after unapply: " + b.engine.getPlugins().size() + " plugin(s) running");
        printShips(b);
        for (int i = 0; i < 60; i++) b.engine.advance(FRAME);
        System.out.println("a second later: " + b.engine.getPlugins().size() + " plugin(s) running");
        printShips(b);
        b.settle(12f);
        System.out.println("after the plugins' frames: " + b.engine.getPlugins().size() + " plugin(s) running");
        printShips(b);
    }

    /** A beam hit of the player's own, handed to the ship's damage-dealt listeners. */
    private static void dealBeamHit(Battle b) {
        for (DamageDealtModifier listener : b.player.getListeners(DamageDealtModifier.class)) {
            DamageAPI damage = new DamageAPI(100f);
            listener.modifyDamageDealt(b.beam(), b.enemy, damage, new Vector2f(380f, 0f), true);
            System.out.println("  beam hit handed to " + listener.getClass().getSimpleName() + ": hard flux " + damage.isForceHardFlux());
        }
    }

    /** init, then two seconds of frames with the enemy as target. */
    private static void runAI(Battle b, ShipSystemAIScript ai) {
        ai.init(b.player, b.system, new ShipwideAIFlags(), b.engine);
        for (int i = 0; i < 120; i++) {
            b.engine.advance(FRAME);
            ai.advance(FRAME, null, null, b.enemy);
        }
        System.out.println("commands given in 2 s: " + b.player.getCommands());
    }

    /** One hit on each kind of target: the enemy's hull and shield, a fighter, a missile. */
    private static void runOnHit(Battle b, OnHitEffectPlugin onHit) {
        Object[][] hits = {
                {"hull", b.enemy, new Vector2f(450f, 10f), false},
                {"shield", b.enemy, new Vector2f(380f, 0f), true},
                {"fighter", b.fighter, new Vector2f(b.fighter.getLocation()), false},
                {"missile", b.missile, new Vector2f(b.missile.getLocation()), false},
        };
        for (Object[] hit : hits) {
            int before = b.engine.getEntries().size();
            onHit.onHit(b.shot((CombatEntityAPI) hit[1]), (CombatEntityAPI) hit[1], (Vector2f) hit[2], (Boolean) hit[3], null, b.engine);
            System.out.println("-- " + hit[0] + " hit:");
            printEntries(b.engine.getEntries().subList(before, b.engine.getEntries().size()));
        }
        b.engine.getEntries().clear();
        printShips(b);
        b.settle(12f);
        System.out.println("after the plugins' frames:");
        printShips(b);
    }

    /** Five seconds of a beam on the enemy; the beam deals its damage ten times a second. */
    private static void runBeam(Battle b, BeamEffectPlugin effect) {
        BeamAPI beam = b.beam();
        for (int i = 0; i < 300; i++) {
            beam.getDamage().setDpsDuration(i % 6 == 0 ? 0.1f : 0f);
            b.engine.advance(FRAME);
            effect.advance(FRAME, b.engine, beam);
        }
        System.out.println("after 5 s of beam:");
        printShips(b);
    }

    /**
     * Half a second of charging, then two shots, at the enemy and at the fighter, and ten seconds
     * of frames. Shots that the script leaves to the engine hit what they reach.
     */
    private static void runWeapon(Battle b, EveryFrameWeaponEffectPlugin effect, String className) throws Exception {
        String onHitName = ON_HIT.get(className);
        OnHitEffectPlugin onHit = onHitName == null ? null
                : (OnHitEffectPlugin) Class.forName(onHitName).getDeclaredConstructor().newInstance();
        b.weapon.setFiring(true);
        for (int i = 1; i <= 630; i++) {
            if (i <= 30) b.weapon.setChargeLevel(i / 30f);
            if (i == 31) {
                b.weapon.setChargeLevel(0f);
                b.weapon.setFiring(false);
                b.weapon.setAmmo(b.weapon.getAmmo() - 2);
                b.shot(b.enemy);
                b.shot(b.fighter);
            }
            b.engine.advance(FRAME);
            collide(b, onHit);
            effect.advance(FRAME, b.engine, b.weapon);
            if (i == 150) {
                System.out.println("two seconds after firing:");
                printShips(b);
            }
        }
        System.out.println("weapon angle " + b.weapon.getCurrAngle() + " after 10.5 s");
        printShips(b);
    }

    /** Shots with a collision class hit the first enemy whose shield or hull they reach. */
    private static void collide(Battle b, OnHitEffectPlugin onHit) {
        for (DamagingProjectileAPI p : b.engine.getProjectiles()) {
            if (p.getCollisionClass() == CollisionClass.NONE || p instanceof MissileAPI) continue;
            for (ShipAPI ship : b.engine.getShips()) {
                if (ship.getOwner() == p.getOwner()) continue;
                ShieldAPI shield = ship.getShield();
                boolean shieldHit = shield != null && shield.isWithinArc(p.getLocation());
                float reach = shieldHit ? shield.getRadius() : ship.getCollisionRadius();
                if (new Vector2f(p.getLocation().x - ship.getLocation().x, p.getLocation().y - ship.getLocation().y).length() > reach) continue;
                if (onHit != null) onHit.onHit(p, ship, new Vector2f(p.getLocation()), shieldHit, null, b.engine);
                b.engine.removeEntity(p);
                break;
            }
        }
    }

    /** Particles are counted; everything else is listed. */
    private static void printEntries(List<CombatEngineAPI.Entry> entries) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (CombatEngineAPI.Entry e : entries) {
            counts.merge(e.kind, 1, Integer::sum);
            if (!e.kind.equals("particle") && !e.kind.equals("nebula") && counts.get(e.kind) <= 10) System.out.println("  " + e);
        }
        if (!counts.isEmpty()) System.out.println("  counts: " + counts);
    }

    /** Each ship's modified stats, flux, custom data, and the player's status lines. */
    private static void printShips(Battle b) {
        for (ShipAPI ship : new ShipAPI[]{b.player, b.enemy, b.fighter}) {
            StringBuilder sb = new StringBuilder();
            for (Method m : MutableShipStatsAPI.class.getMethods()) {
                if (m.getReturnType() != MutableStat.class) continue;
                try {
                    MutableStat stat = (MutableStat) m.invoke(ship.getMutableStats());
                    if (stat.isModified()) sb.append(String.format(" %s=%.2f", m.getName().substring(3), stat.getModifiedValue()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            System.out.printf("  %s: flux %.0f (hard %.0f)%s, custom data %s%n", ship.getId(), ship.getFluxTracker().getCurrFlux(),
                    ship.getFluxTracker().getHardFlux(), sb, ship.getCustomData().keySet());
        }
        for (Map.Entry<String, String> status : b.engine.getStatuses().entrySet()) System.out.println("  status " + status);
        b.engine.getStatuses().clear();
    }
}
