/*
 * Decides each check tick whether to switch the assault system on or off. It stays idle until an
 * enemy ship, fighter or missile comes within detection range. While the system runs, it turns it
 * off once the target is gone, or is both well beyond the ship's longest weapon reach and pulling
 * away. Both decisions issue the same USE_SYSTEM command, so the effect depends on whether the
 * system is already active. init must run before advance, which reads the stored ship, system and
 * engine.
 */
package data.scripts.shipsystems.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

/**
 * Demon Lord Assault System AI
 * Activates when:
 * - An enemy ship or missile is within detection range
 * Deactivates when:
 * - There is no target, or the target is beyond weapon range plus a buffer and moving away
 */
public class DemonLordAssaultAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private CombatEngineAPI engine;

    /**
     * Completes roughly every 0.3 to 0.5 seconds of combat time, and intervalElapsed is true only
     * on the frame an interval completes, so the scans below run a few times per second rather
     * than every frame.
     */
    private IntervalUtil checkInterval = new IntervalUtil(0.3f, 0.5f);

    // AI Config
    private static final float DETECT_RANGE = 1000f;
    private static final float RANGE_BUFFER = 500f;
    private static final float DOT_CLOSE_THRESHOLD = 0f;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
        this.engine = engine;
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        checkInterval.advance(amount);
        if (!checkInterval.intervalElapsed()) return;

        // While cooling down or out of charges no command is issued in either direction, so this
        // also holds back the turn-off decision below.
        if (system.getCooldownRemaining() > 0 || system.isOutOfAmmo()) return;

        // An active system only considers turning off, and the return keeps the activation scan
        // from issuing a second command in the same tick.
        if (system.isActive()) {
            if (shouldDeactivate(target)) {
                ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
            }
            return;
        }

        if (hasNearbyEnemy()) {
            ship.giveCommand(ShipCommand.USE_SYSTEM, null, 0);
        }
    }

    /**
     * Check if the system should deactivate.
     * Deactivate when no target exists, or when the target is too far out of weapon range
     * and is moving away from the ship.
     */
    private boolean shouldDeactivate(ShipAPI target) {
        if (target == null) return true;

        float distToTarget = Misc.getDistance(ship.getLocation(), target.getLocation());
        // With a longest weapon range of 900 the cutoff is 1400, so a target at 1500 counts as out
        // of range; with no weapons the range is 0 and the cutoff is just the 500 buffer.
        boolean outOfRange = distToTarget > getMaxWeaponRange() + RANGE_BUFFER;

        boolean targetMovingAway = isTargetMovingAway(target);

        // Both must hold: a distant target that is closing, or a near one that is fleeing, keeps
        // the system on.
        return outOfRange && targetMovingAway;
    }

    /**
     * Get the maximum range among all ship weapons
     */
    private float getMaxWeaponRange() {
        float maxRange = 0f;
        // Compares every weapon's current range and keeps the largest, starting from 0.
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (w.getRange() > maxRange) {
                maxRange = w.getRange();
            }
        }
        return maxRange;
    }

    /**
     * Check if the target is moving away from the ship.
     * Uses the dot product of the direction to the target and the relative velocity.
     */
    private boolean isTargetMovingAway(ShipAPI target) {
        Vector2f shipPos = ship.getLocation();
        Vector2f targetPos = target.getLocation();

        Vector2f toTarget = Vector2f.sub(targetPos, shipPos, new Vector2f());

        Vector2f relVel = Vector2f.sub(target.getVelocity(), ship.getVelocity(), new Vector2f());

        // Positive when the relative velocity points along the line from ship to target: toTarget
        // (100,0) with relVel (50,0) gives 5000, moving away; equal velocities give 0, which does
        // not count as moving away.
        float dot = Vector2f.dot(toTarget, relVel);

        return dot > DOT_CLOSE_THRESHOLD;
    }

    /**
     * Check if there are any nearby enemies (ships, missiles, fighters) within detection radius.
     */
    private boolean hasNearbyEnemy() {
        Vector2f shipPos = ship.getLocation();

        for (ShipAPI s : engine.getShips()) {
            // The owner match skips allies and the ship itself, and fighters are ships, so this
            // loop catches them too.
            if (s.getOwner() == ship.getOwner()) continue;
            if (s.isHulk() || s.isPhased()) continue;

            float dist = Misc.getDistance(shipPos, s.getLocation());
            // Adding the collision radius measures roughly to the hull edge, so a ship of radius
            // 200 triggers at up to 1200 units centre to centre.
            if (dist <= DETECT_RANGE + s.getCollisionRadius()) {
                return true;
            }
        }

        for (MissileAPI m : engine.getMissiles()) {
            if (m.getOwner() == ship.getOwner()) continue;
            if (m.isFading() || m.isExpired()) continue;

            float dist = Misc.getDistance(shipPos, m.getLocation());
            // Missiles use a plain 1000-unit centre distance with no radius added.
            if (dist <= DETECT_RANGE) {
                return true;
            }
        }

        return false;
    }
}
