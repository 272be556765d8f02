/*
 * Spins a weapon at a steady 45 degrees per second on each unpaused frame while it belongs to a
 * ship.
 */
package data.scripts.combat;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public class Decorativespin implements EveryFrameWeaponEffectPlugin {
    private static final float ROTATION_SPEED = 45f; // Degrees per second
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused()) return;
        
        ShipAPI ship = weapon.getShip();
        if (ship == null) return;

        // At 350 degrees with a 0.5 second frame, the angle becomes 372.5, which the loops wrap to
        // 12.5.
        float newAngle = weapon.getCurrAngle() + ROTATION_SPEED * amount;
        
        // Normalize to 0-360 range
        while (newAngle >= 360f) newAngle -= 360f;
        while (newAngle < 0f) newAngle += 360f;
        
        weapon.setCurrAngle(newAngle);
    }
}
