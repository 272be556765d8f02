/*
 * Raises the ship's time multiplier while its system charges in or is active, and vents flux at a
 * steady rate up to a cap for each activation. Speed and turning bonuses grow only as that venting
 * progresses. The vented total lives in the combat engine's custom data under a per-ship key.
 * apply reads and updates it each frame, and unapply removes it so the next activation starts from
 * zero. Jitter and engine effects run in every state; nothing else changes during OUT.
 */
package data.scripts.shipsystems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import java.awt.Color;
import java.util.Map;

public class TemporalDisplacementJetsStats extends BaseShipSystemScript {

    public static final float MAX_TIME_MULT = 2.5f;
    public static final float MAX_DISSIPATION_FRACTION = 0.5f;
    public static final float DISSIPATION_RATE_PER_SEC = 0.2f;
    public static final float SPEED_BONUS = 125f;
    public static final float TURN_BONUS = 20f;

    public static final Color JITTER_COLOR = new Color(255, 255, 255, 55);
    public static final Color JITTER_UNDER_COLOR = new Color(255, 255, 255, 155);
    public static final Color ENGINE_COLOR = new Color(255, 255, 255, 200);

    private static final String DATA_KEY_PREFIX = "TemporalDisplacementJets_";

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) return;

        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine.isPaused()) return;

        float jitterLevel = effectLevel;
        float jitterRange = 0f;
        float maxRangeBonus = 8f;
        if (state == State.IN) {
            jitterLevel = effectLevel / (1f / ship.getSystem().getChargeUpDur());
            if (jitterLevel > 1f) jitterLevel = 1f;
            jitterRange = jitterLevel * maxRangeBonus;
        } else if (state == State.ACTIVE) {
            jitterLevel = 1f;
            jitterRange = maxRangeBonus;
        } else if (state == State.OUT) {
            jitterRange = jitterLevel * maxRangeBonus;
        }
        float jitterAlpha = (float) Math.sqrt(jitterLevel);
        ship.setJitter(this, JITTER_COLOR, jitterAlpha, 3, 0f, 0f + jitterRange);
        ship.setJitterUnder(this, JITTER_UNDER_COLOR, jitterAlpha, 25, 0f, 7f + jitterRange);
        ship.getEngineController().fadeToOtherColor(this, ENGINE_COLOR, new Color(0, 0, 0, 0), effectLevel, 0.5f);
        ship.getEngineController().extendFlame(this, 0.5f * effectLevel, 0.5f * effectLevel, 0.5f * effectLevel);

        // During OUT, the last frame's stat modifiers stay until unapply and no flux is vented.
        if (state == State.OUT) return;

        float easedEffect = effectLevel * effectLevel;
        // Effect 0.5 gives 1 + 1.5 × 0.25 = 1.375; full effect gives 2.5.
        float timeMult = 1f + (MAX_TIME_MULT - 1f) * easedEffect;
        stats.getTimeMult().modifyMult(id, timeMult);

        // flux vented so far during this activation, kept per ship in the engine's custom data
        String dataKey = DATA_KEY_PREFIX + ship.getId();
        Map<String, Object> customData = engine.getCustomData();
        // A missing entry means nothing has been vented yet this activation.
        Float storedFlux = (Float) customData.get(dataKey);
        if (storedFlux == null) storedFlux = 0f;

        float maxFlux = ship.getMaxFlux();
        // The cap is half of max flux, vented at 20% of max flux per second, so it is reached
        // after 2.5 s of IN or ACTIVE time. For example, max flux 10000 gives a 5000 cap and about
        // 33 per 1/60 s frame.
        float fluxLimit = maxFlux * MAX_DISSIPATION_FRACTION;

        float delta = engine.getElapsedInLastFrame();
        if (delta <= 0f) delta = 0.016666668f;

        if (storedFlux < fluxLimit) {
            float remainingCapacity = fluxLimit - storedFlux;
            float rate = DISSIPATION_RATE_PER_SEC * maxFlux * delta;
            // The last step is trimmed so the running total lands exactly on the cap, after which
            // this block is skipped. The total counts the amounts requested from decreaseFlux.
            float actualDissipation = Math.min(rate, remainingCapacity);

            ship.getFluxTracker().decreaseFlux(actualDissipation);
            storedFlux = storedFlux + actualDissipation;
            customData.put(dataKey, storedFlux);
        }

        // Bonuses start at zero on activation and reach full only once the cap is vented. For
        // example, 2500 of 5000 vented at full effect gives half the speed bonus, +62.5.
        float dissipationRatio = Math.min(1f, storedFlux / fluxLimit);

        stats.getMaxSpeed().modifyFlat(id, SPEED_BONUS * dissipationRatio * effectLevel);
        stats.getAcceleration().modifyPercent(id, SPEED_BONUS * 3f * dissipationRatio * effectLevel);
        stats.getDeceleration().modifyPercent(id, SPEED_BONUS * 3f * dissipationRatio * effectLevel);
        stats.getTurnAcceleration().modifyFlat(id, TURN_BONUS * dissipationRatio * effectLevel);
        stats.getTurnAcceleration().modifyPercent(id, TURN_BONUS * 5f * dissipationRatio * effectLevel);
        stats.getMaxTurnRate().modifyFlat(id, 15f * dissipationRatio * effectLevel);
        stats.getMaxTurnRate().modifyPercent(id, 100f * dissipationRatio * effectLevel);
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // With no entity the stored total stays, but the modifiers below are cleared either way.
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship != null) {
            Map<String, Object> customData = Global.getCombatEngine().getCustomData();
            customData.remove(DATA_KEY_PREFIX + ship.getId());
        }

        stats.getTimeMult().unmodify(id);
        stats.getMaxSpeed().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getDeceleration().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getMaxTurnRate().unmodify(id);
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            return new StatusData("time dilation + flux venting", false);
        }
        return null;
    }
}
