/*
 * Stand-in for the game's ship: stats, flux, system, weapons, armor grid, custom data, listeners
 * and the commands it was given. The game's part builds it and sets its state. Not the game's
 * code.
 */
package com.fs.starfarer.api.combat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class ShipAPI extends CombatEntityAPI {

    private final String id;
    private final MutableShipStatsAPI stats = new MutableShipStatsAPI(this);
    private final FluxTrackerAPI fluxTracker = new FluxTrackerAPI(this);
    private final ShipEngineControllerAPI engineController = new ShipEngineControllerAPI();
    private final Map<String, Object> customData = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private final List<WeaponAPI> weapons = new ArrayList<>();
    private final List<ShipCommand> commands = new ArrayList<>();
    private ShipSystemAPI system;
    private ArmorGridAPI armorGrid;
    private boolean fighter, hulk, alive = true, phased;
    private int armorSyncs;

    public ShipAPI(String id, Vector2f location, float collisionRadius) {
        super(location, collisionRadius);
        this.id = id;
    }

    public String getId() { return id; }
    public MutableShipStatsAPI getMutableStats() { return stats; }
    public FluxTrackerAPI getFluxTracker() { return fluxTracker; }
    public float getMaxFlux() { return stats.getFluxCapacity().getModifiedValue(); }
    public ShipEngineControllerAPI getEngineController() { return engineController; }
    public ShipSystemAPI getSystem() { return system; }
    public void setSystem(ShipSystemAPI system) { this.system = system; }
    public List<WeaponAPI> getAllWeapons() { return weapons; }
    public ArmorGridAPI getArmorGrid() { return armorGrid; }
    public void setArmorGrid(ArmorGridAPI armorGrid) { this.armorGrid = armorGrid; }

    /** Counts the syncs, so the game's part can tell that edited armor cells were applied. */
    public void syncWithArmorGridState() { armorSyncs++; }
    public int getArmorSyncs() { return armorSyncs; }

    public boolean isFighter() { return fighter; }
    public void setFighter(boolean fighter) { this.fighter = fighter; }
    public boolean isHulk() { return hulk; }
    public void setHulk(boolean hulk) { this.hulk = hulk; }
    public boolean isAlive() { return alive; }
    public void setAlive(boolean alive) { this.alive = alive; }
    public boolean isPhased() { return phased; }
    public void setPhased(boolean phased) { this.phased = phased; }

    public Map<String, Object> getCustomData() { return customData; }

    /** A null value removes the key. */
    public void setCustomData(String key, Object value) {
        if (value == null) customData.remove(key);
        else customData.put(key, value);
    }

    public void addListener(Object listener) { listeners.add(listener); }

    public boolean hasListenerOfClass(Class<?> type) {
        return !getListeners(type).isEmpty();
    }

    public <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object l : listeners) if (type.isInstance(l)) result.add(type.cast(l));
        return result;
    }

    /**
     * Only records the command; the param and the weapon group are ignored. The game's ship acts
     * on a command, for example USE_SYSTEM activates the system. Here the system's state changes
     * only through its setters.
     */
    public void giveCommand(ShipCommand command, Object param, int weaponGroup) { commands.add(command); }
    public List<ShipCommand> getCommands() { return commands; }

    /** The stand-in draws no jitter. */
    public void setJitter(Object source, Color color, float intensity, int copies, float minRange, float range) {
    }

    public void setJitterUnder(Object source, Color color, float intensity, int copies, float minRange, float range) {
    }
}
