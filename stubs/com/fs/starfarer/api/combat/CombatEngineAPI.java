/*
 * Stand-in for the game's combat engine. It holds the battle's ships and projectiles, custom data
 * and plugins, and records what the scripts ask of it (damage, arcs, explosions, particles,
 * floating text, sounds, removals) as entries, and the player's status lines by key. It does not
 * render, play sound, collide or steer: advance(amount) only steps one frame (time, entities moved
 * by their velocity, every plugin advanced). Each new engine is the battle in progress for
 * Global.getCombatEngine(). Not the game's code.
 */
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

/**
 * Keeps the battle's ships, projectiles, plugins and custom data, and stores each effect request
 * as an Entry instead of acting on it, unlike the game. Damage changes no hull, arcs and
 * explosions hit nothing, and particles are never drawn. Tests read the entries back by kind.
 */
public class CombatEngineAPI {

    /** One request of a script: which fields hold what depends on the kind. */
    public static class Entry {
        public final String kind;
        public final Object source;
        public final Vector2f point;
        public final CombatEntityAPI target;
        public final DamageType type;
        public final float amount, emp, size;
        public final Color color, color2;
        public final String text;

        public Entry(String kind, Object source, Vector2f point, CombatEntityAPI target, DamageType type,
                     float amount, float emp, float size, Color color, Color color2, String text) {
            this.kind = kind;
            this.source = source;
            this.point = point == null ? null : new Vector2f(point);
            this.target = target;
            this.type = type;
            this.amount = amount;
            this.emp = emp;
            this.size = size;
            this.color = color;
            this.color2 = color2;
            this.text = text;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(kind);
            if (target instanceof ShipAPI) sb.append(" on ").append(((ShipAPI) target).getId());
            else if (target != null) sb.append(" on ").append(target.getClass().getSimpleName());
            if (type != null) sb.append(" ").append(type);
            if (amount != 0f || emp != 0f) sb.append(String.format(" %.1f/%.1f", amount, emp));
            if (size != 0f) sb.append(String.format(" size %.1f", size));
            if (point != null) sb.append(String.format(" at (%.0f, %.0f)", point.x, point.y));
            if (text != null) sb.append(" ").append(text);
            return sb.toString();
        }
    }

    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<DamagingProjectileAPI> projectiles = new ArrayList<>();
    private final List<EveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final Map<String, String> statuses = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final CollisionGridAPI objectGrid = new CollisionGridAPI(this);
    private ShipAPI playerShip;
    private boolean paused;
    private float elapsedInLastFrame, totalElapsed;

    public CombatEngineAPI() {
        Global.setCombatEngine(this);
    }

    // ---- the game's part ----

    public void addEntity(CombatEntityAPI entity) {
        if (entity instanceof ShipAPI) ships.add((ShipAPI) entity);
        else if (entity instanceof DamagingProjectileAPI) projectiles.add((DamagingProjectileAPI) entity);
    }

    public void setPlayerShip(ShipAPI playerShip) { this.playerShip = playerShip; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public List<EveryFrameCombatPlugin> getPlugins() { return plugins; }
    public Map<String, String> getStatuses() { return statuses; }
    public List<Entry> getEntries() { return entries; }

    public List<Entry> getEntries(String kind) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : entries) if (e.kind.equals(kind)) result.add(e);
        return result;
    }

    public void record(Entry entry) { entries.add(entry); }

    /** One frame: time passes, entities move by their velocity, every plugin advances. */
    public void advance(float amount) {
        // Entities move by their velocity only, with no collisions or steering. Plugins advance
        // from a copy of the list, and any plugin removed during the frame is skipped.
        elapsedInLastFrame = amount;
        totalElapsed += amount;
        List<CombatEntityAPI> all = new ArrayList<>(ships);
        all.addAll(projectiles);
        for (CombatEntityAPI e : all) {
            e.getLocation().x += e.getVelocity().x * amount;
            e.getLocation().y += e.getVelocity().y * amount;
        }
        List<InputEventAPI> events = new ArrayList<>();
        for (EveryFrameCombatPlugin p : new ArrayList<>(plugins)) {
            if (plugins.contains(p)) p.advance(amount, events);
        }
    }

    // ---- what the scripts call ----

    public boolean isPaused() { return paused; }
    public float getElapsedInLastFrame() { return elapsedInLastFrame; }
    /**
     * includePaused is ignored, and advance adds time even while paused is set. The game leaves
     * out paused time when the flag is false.
     */
    public float getTotalElapsedTime(boolean includePaused) { return totalElapsed; }
    public Map<String, Object> getCustomData() { return customData; }
    public ShipAPI getPlayerShip() { return playerShip; }
    public List<ShipAPI> getShips() { return ships; }

    /** A snapshot, so that a script may remove projectiles while it walks the list. */
    public List<DamagingProjectileAPI> getProjectiles() { return new ArrayList<>(projectiles); }

    public CollisionGridAPI getAllObjectGrid() { return objectGrid; }

    public List<MissileAPI> getMissiles() {
        List<MissileAPI> missiles = new ArrayList<>();
        for (DamagingProjectileAPI p : projectiles) if (p instanceof MissileAPI) missiles.add((MissileAPI) p);
        return missiles;
    }

    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return ships.contains(entity) || projectiles.contains(entity);
    }

    public void removeEntity(CombatEntityAPI entity) {
        if (ships.remove(entity) || projectiles.remove(entity)) {
            record(new Entry("removed", null, entity.getLocation(), entity, null, 0f, 0f, 0f, null, null, null));
        }
    }

    public void addPlugin(EveryFrameCombatPlugin plugin) {
        plugins.add(plugin);
        plugin.init(this);
    }

    public void removePlugin(EveryFrameCombatPlugin plugin) { plugins.remove(plugin); }

    public void maintainStatusForPlayerShip(Object key, String spriteName, String title, String data, boolean isDebuff) {
        // Stored under the key's text. The sprite and debuff flag are dropped, and the player ship
        // is not checked.
        statuses.put(String.valueOf(key), title + ": " + data);
    }

    public void applyDamage(Object damageSource, CombatEntityAPI target, Vector2f point, float damage, DamageType type,
                            float emp, boolean bypassShields, boolean dealsSoftFlux, Object source, boolean playSound) {
        // Only records the request. Unlike the game, the target's hull, armor and flux are
        // untouched, and the bypass and soft-flux flags are lost.
        record(new Entry("damage", source, point, target, type, damage, emp, 0f, null, null, null));
    }

    public void applyDamage(CombatEntityAPI target, Vector2f point, float damage, DamageType type, float emp,
                            boolean bypassShields, boolean dealsSoftFlux, Object source, boolean playSound) {
        applyDamage(null, target, point, damage, type, emp, bypassShields, dealsSoftFlux, source, playSound);
    }

    public void spawnEmpArc(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTarget,
                            DamageType type, float damage, float emp, float maxRange, String impactSound,
                            float thickness, Color fringe, Color core) {
        // Records the arc, deals no damage and returns nothing, whereas the game returns the
        // spawned arc entity.
        record(new Entry("arc", damageSource, point, empTarget, type, damage, emp, thickness, fringe, core, impactSound));
    }

    public void spawnEmpArcPierceShields(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor,
                                         CombatEntityAPI empTarget, DamageType type, float damage, float emp,
                                         float maxRange, String impactSound, float thickness, Color fringe, Color core) {
        record(new Entry("arc-pierce", damageSource, point, empTarget, type, damage, emp, thickness, fringe, core, impactSound));
    }

    public void spawnExplosion(Vector2f loc, Vector2f vel, Color color, float size, float duration) {
        record(new Entry("explosion", null, loc, null, null, 0f, 0f, size, color, null, null));
    }

    public void spawnDamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f loc) {
        record(new Entry("damaging-explosion", source, loc, null, spec.getDamageType(), spec.getMaxDamage(),
                spec.getMinDamage(), spec.getRadius(), spec.getExplosionColor(), null, spec.toString()));
    }

    public void addSmoothParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {
        record(new Entry("particle", null, loc, null, null, 0f, 0f, size, color, null, null));
    }

    public void addNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction,
                                  float fullBrightnessFraction, float totalDuration, Color color) {
        record(new Entry("nebula", null, loc, null, null, 0f, 0f, size, color, null, null));
    }

    public void addSwirlyNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction,
                                        float fullBrightnessFraction, float totalDuration, Color color,
                                        boolean expandAsSqrt) {
        record(new Entry("swirl", null, loc, null, null, 0f, 0f, size, color, null, null));
    }

    public void addFloatingDamageText(Vector2f loc, float damage, Color color, CombatEntityAPI attachedTo,
                                      CombatEntityAPI damageSource) {
        record(new Entry("floating-text", damageSource, loc, attachedTo, null, damage, 0f, 0f, color, null, null));
    }
}
