/*
 * One plugin per battle, kept in the engine's custom data and added by the first markFluxHit.
 * Each mark (re)starts a three second window in which the ship's flux dissipation is halved under
 * one modifier id; when the window ends, or the ship is a hulk or no longer alive, the modifier is
 * removed and the ship forgotten.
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

public class FluxReductionPlugin implements EveryFrameCombatPlugin {

    private static final String DATA_KEY = "asihn_flux_reduction_plugin";
    private static final String MODIFIER_ID = "asihn_flux_reduction";
    private static final float DURATION = 3f;
    private static final float DISSIPATION_MULT = 0.5f;

    /** Seconds left in each marked ship's window. */
    private final Map<ShipAPI, Float> remaining = new HashMap<>();
    private CombatEngineAPI engine;

    public static void markFluxHit(ShipAPI ship) {
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null || ship == null) return;
        FluxReductionPlugin plugin = (FluxReductionPlugin) engine.getCustomData().get(DATA_KEY);
        if (plugin == null) {
            plugin = new FluxReductionPlugin();
            engine.getCustomData().put(DATA_KEY, plugin);
            engine.addPlugin(plugin);
        }
        plugin.remaining.put(ship, DURATION);
        ship.getMutableStats().getFluxDissipation().modifyMult(MODIFIER_ID, DISSIPATION_MULT);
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
                ship.getMutableStats().getFluxDissipation().unmodify(MODIFIER_ID);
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
