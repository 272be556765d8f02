/*
 * Ship system that, scaled by its effect level, raises speed and acceleration, cuts armor and hull
 * damage taken, and shortens ballistic and energy weapon range, while tinting the engines and
 * adding jitter. unapply removes every stat modifier under the same id, and getStatusData supplies
 * four status lines in fixed order.
 */
package data.scripts.shipsystems;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import java.awt.Color;

/**
 * 魔王的狂冲
 */
public class DemonLordAssaultStats extends BaseShipSystemScript {

    /**
     * Percent bonuses at full effect; at effect level 0.5 both give +50%.
     */
    public static final float SPEED_PERCENT_BONUS = 100f;
    public static final float ACCEL_PERCENT_BONUS = 100f;
    /**
     * Fractions of damage avoided at full effect: level 1 gives a taken multiplier of 0.8, and
     * level 0.5 gives 0.9.
     */
    public static final float ARMOR_DAMAGE_REDUCTION = 0.20f;
    public static final float HULL_DAMAGE_REDUCTION = 0.20f;
    /**
     * Range multiplier applied at full strength, whatever the effect level.
     */
    public static final float WEAPON_RANGE_MULT = 0.80f;
    private static final Color GLOW_COLOR = new Color(255, 140, 0, 80); // 橙色尾焰
    private static final Color JITTER_COLOR = new Color(255, 160, 30, 50); // 橙色
    private static final Color JITTER_UNDER_COLOR = new Color(255, 120, 0, 150); // 深橙色

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) return;
        ship.getEngineController().fadeToOtherColor(this, GLOW_COLOR, null, effectLevel, 0.5f);
        ship.getEngineController().extendFlame(this, 0.4f * effectLevel, 0.4f * effectLevel, 0.4f * effectLevel);
        // The square root lifts low levels so the jitter shows early: 0.25 gives 0.5.
        float jitterLevel = (float) Math.sqrt(effectLevel);
        ship.setJitter(this, JITTER_COLOR, jitterLevel, 3, 0f, 5f);
        ship.setJitterUnder(this, JITTER_UNDER_COLOR, jitterLevel, 20, 0f, 8f);

        // While winding down, only max speed is unmodified here; the other modifiers keep their
        // last values until unapply clears them.
        if (state == State.OUT) {
            stats.getMaxSpeed().unmodify(id);
        } else {
            stats.getMaxSpeed().modifyPercent(id, SPEED_PERCENT_BONUS * effectLevel);
            stats.getAcceleration().modifyPercent(id, ACCEL_PERCENT_BONUS * effectLevel);
            stats.getArmorDamageTakenMult().modifyMult(id, 1f - (ARMOR_DAMAGE_REDUCTION * effectLevel));
            stats.getHullDamageTakenMult().modifyMult(id, 1f - (HULL_DAMAGE_REDUCTION * effectLevel));
            stats.getBallisticWeaponRangeBonus().modifyMult(id, WEAPON_RANGE_MULT);
            stats.getEnergyWeaponRangeBonus().modifyMult(id, WEAPON_RANGE_MULT);
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getMaxSpeed().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getArmorDamageTakenMult().unmodify(id);
        stats.getHullDamageTakenMult().unmodify(id);
        stats.getBallisticWeaponRangeBonus().unmodify(id);
        stats.getEnergyWeaponRangeBonus().unmodify(id);
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        // Values are truncated to whole percent for display: an effect level of 0.333 shows +33%.
        float speedBonus = SPEED_PERCENT_BONUS * effectLevel;
        float accelBonus = ACCEL_PERCENT_BONUS * effectLevel;

        // --- 顺序硬编码 ---

        if (index == 0) {
            // 第一行：最大速度
            return new StatusData("魔王冲锋：最大速度 +" + (int)speedBonus + "%", false);
        }

        if (index == 1) {
            // 第二行：加速度
            return new StatusData("加速度 +" + (int)accelBonus + "%", false);
        }

        if (index == 2) {
            // 第三行：防御属性
            String text = "护甲/结构受伤 -" + (int)(ARMOR_DAMAGE_REDUCTION * 100 * effectLevel) +
                        "%/-" + (int)(HULL_DAMAGE_REDUCTION * 100 * effectLevel) + "%";
            return new StatusData(text, false);
        }

        // --- 第四行：武器射程，硬编码 19 ---
        if (index == 3) {
            // Fixed text that the effect level does not scale.
            return new StatusData("武器射程 -" + 19 + "%", false);
        }

        // Null past the fourth line ends the status list.
        return null;
    }
}
