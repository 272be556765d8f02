/*
 * Picks when to fire the repulsion jets, checked a few times per second and only while the system
 * is off, off cooldown, has charges and the AI has a target. Each check counts enemy ships within
 * 500 units plus their radius and enemy missiles within 800. It then tries three rules in order
 * and issues at most one USE_SYSTEM command: a flux escape, a low-flux mid-range approach, and a
 * fallback for crowding, missile pressure or a far target.
 */
package data.scripts.shipsystems.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

/**
 * Repulsion Plasma Jets System AI
 * Activates when:
 * - Flux level > 80% and at least one enemy is within threat range
 * - Flux level < 30% and the target is between close range and pursuit range
 * - Several enemies or missiles are nearby, or the target is beyond pursuit range
 */
public class RepulsionPlasmaJetsAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;

    private IntervalUtil checkInterval = new IntervalUtil(0.5f, 0.8f);

    // AI Config
    private static final float THREAT_RANGE = 500f;
    private static final float MISSILE_RANGE = 800f;
    private static final float MIN_ENEMIES_TO_USE = 2f;
    private static final float PURSUIT_RANGE = 700f;
    private static final float LOW_FLUX = 0.3f;
    private static final float HIGH_FLUX = 0.8f;
    private static final float CLOSE_RANGE = 300f;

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

        // Without a target nothing fires, even under high flux with enemies or missiles close by.
        if (target == null) return;

        Vector2f shipLoc = ship.getLocation();
        float fluxLevel = ship.getFluxTracker().getFluxLevel();
        float distToTarget = Misc.getDistance(shipLoc, target.getLocation());

        // Count nearby threats
        int nearbyEnemies = 0;
        for (ShipAPI enemy : engine.getShips()) {
            // Hulks and phased ships are ignored, and the owner match drops allies and the ship
            // itself.
            if (enemy.getOwner() == ship.getOwner() || enemy.isHulk() || enemy.isPhased()) continue;
            if (Misc.getDistance(shipLoc, enemy.getLocation()) <= THREAT_RANGE + enemy.getCollisionRadius()) {
                nearbyEnemies++;
            }
        }

        int nearbyMissiles = 0;
        for (MissileAPI missile : engine.getMissiles()) {
            // Unlike ships, missiles are counted whatever their state and with no radius
            // allowance.
            if (missile.getOwner() == ship.getOwner()) continue;
            if (Misc.getDistance(shipLoc, missile.getLocation()) <= MISSILE_RANGE) {
                nearbyMissiles++;
            }
        }

        // Condition 1: High flux with enemies nearby
        if (fluxLevel > HIGH_FLUX && nearbyEnemies > 0) {
            ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
            return;
        }

        // Condition 2: Low flux and target at medium range
        if (fluxLevel < LOW_FLUX && distToTarget > CLOSE_RANGE && distToTarget <= PURSUIT_RANGE) {
            ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
            return;
        }

        // Condition 3: Threat response or distant target
        if (nearbyEnemies >= MIN_ENEMIES_TO_USE || nearbyMissiles >= 2 || distToTarget > PURSUIT_RANGE) {
            ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
        }
    }

    /**
     * Check if the system is ready to use
     */
    private boolean isSystemUsable() {
        // Requiring the system to be inactive means this AI never turns it off.
        return system.getCooldownRemaining() <= 0 &&
                !system.isOutOfAmmo() &&
                !system.isActive();
    }
}
