/*
 * Fires the displacement jets on a randomized 0.4 to 0.7 second check, and only when the system is
 * idle, off cooldown, has charges and a target exists. It uses them either to shed pressure once
 * flux passes half capacity or to close on a target more than 600 units away. It never issues a
 * command to turn them off.
 */
package data.scripts.shipsystems.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

/**
 * Temporal Displacement Jets System AI
 *
 * Activates when:
 * - Flux level is above the force-use threshold
 * - The target is beyond pursuit range
 */
public class TemporalDisplacementJetsAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;

    private IntervalUtil checkInterval = new IntervalUtil(0.4f, 0.7f);

    // AI Config
    private static final float FORCE_USE_FLUX_LEVEL = 0.5f;
    private static final float PURSUIT_RANGE = 600f;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
        this.flags = flags;
        this.engine = engine;
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        checkInterval.advance(amount);
        if (!checkInterval.intervalElapsed()) return;

        // Check if system can be used
        if (!isSystemUsable()) return;

        // No target means no use, even at high flux.
        if (target == null) return;

        float fluxLevel = ship.getFluxTracker().getFluxLevel();
        float distToTarget = Misc.getDistance(ship.getLocation(), target.getLocation());

        // Condition 1: High flux
        if (fluxLevel > FORCE_USE_FLUX_LEVEL) {
            ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
            return;
        }

        // Condition 2: Target beyond pursuit range
        if (distToTarget > PURSUIT_RANGE && fluxLevel <= FORCE_USE_FLUX_LEVEL) {
            ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
        }
    }

    /**
     * Check if the system is ready to use
     */
    private boolean isSystemUsable() {
        return system.getCooldownRemaining() <= 0 &&
                !system.isOutOfAmmo() &&
                !system.isActive();
    }
}
