/*
 * One plugin per battle, kept in the engine's custom data and added by the first markBeamHit.
 * Each mark (re)starts a one second window in which the ship's shield damage taken is multiplied
 * by 1.25 under one modifier id; when the window ends, or the ship is a hulk or no longer alive,
 * the modifier is removed and the ship forgotten.
 */
package data.scripts.plugin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LanceDebuffPlugin implements EveryFrameCombatPlugin {

    private static final String DATA_KEY = "asihn_lance_debuff_plugin";
    private static final String MODIFIER_ID = "asihn_lance_debuff";
    private static final float DURATION = 1f;
    private static final float SHIELD_DAMAGE_TAKEN_MULT = 1.25f;

    /** Seconds left in each marked ship's window. */
    private final Map<ShipAPI, Float> remaining = new HashMap<>();
    private CombatEngineAPI engine;

    public static void markBeamHit(ShipAPI ship) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null || ship == null) return;
        LanceDebuffPlugin plugin = (LanceDebuffPlugin) engine.getCustomData().get(DATA_KEY);
        if (plugin == null) {
            plugin = new LanceDebuffPlugin();
            engine.getCustomData().put(DATA_KEY, plugin);
            engine.addPlugin(plugin);
        }
        plugin.remaining.put(ship, DURATION);
        ship.getMutableStats().getShieldDamageTakenMult().modifyMult(MODIFIER_ID, SHIELD_DAMAGE_TAKEN_MULT);
    }

    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        if (engine == null || engine.isPaused()) return;
        Iterator<Map.Entry<ShipAPI, Float>> it = remaining.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ShipAPI, Float> entry = it.next();
            ShipAPI ship = entry.getKey();
            float left = entry.getValue() - amount;
            if (left <= 0f || ship.isHulk() || !ship.isAlive()) {
                ship.getMutableStats().getShieldDamageTakenMult().unmodify(MODIFIER_ID);
                it.remove();
            } else {
                entry.setValue(left);
            }
        }
    }

    @Override
    public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {
    }

    @Override
    public void renderInWorldCoords(ViewportAPI viewport) {
    }

    @Override
    public void renderInUICoords(ViewportAPI viewport) {
    }
}
