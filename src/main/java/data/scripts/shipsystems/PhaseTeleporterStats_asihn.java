/*
 * Provides a ship system whose apply does nothing; all effects happen in unapply when the system
 * ends. unapply removes the previous layer's modifiers, advances an index stored in ship custom
 * data cyclically through five layers, and applies that layer's multipliers under one shared id,
 * so they persist until the next unapply. The first unapply also registers a per-ship combat
 * plugin. The plugin reads the same index each frame to show the current layer on the player's
 * status panel, and removes itself once the ship is destroyed.
 */
package data.scripts.shipsystems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

/**
 * 相位传送附带的持续 buff：每次系统结束（unapply）时切换到下一层 buff，依次循环。
 * buff 直接加在舰船属性上，一直保留到下次切换；玩家座舰的当前层由 {@link BoostUIManager} 显示在状态面板。
 */
public class PhaseTeleporterStats_asihn extends BaseShipSystemScript {

    /**
     * One modifier id covers every stat, so clearBuffs can remove any layer's effects without
     * knowing which stats it touched.
     */
    private static final String BUFF_ID = "asihn_phase_boost";
    private static final String KEY_LAYER = "asihn_phase_boost_stacks";
    private static final String KEY_PLUGIN = "asihn_phase_boost_plugin";
    /**
     * Sprite name looked up in the "fx" settings category. A null or empty result falls back to
     * ICON_FALLBACK.
     */
    private static final String ICON_KEY = "asihn_phase_boost_icon";
    private static final String ICON_FALLBACK = "graphics/icons/hullsys/phase_teleporter.png";

    /**
     * Holds one layer's multipliers. A value of 1 means the stat is left unmodified and is omitted
     * from the panel text.
     */
    private static class Layer {
        String name;
        float fluxDissipation = 1f, maxSpeed = 1f, acceleration = 1f, timeMult = 1f, energyDamage = 1f, energyRange = 1f;

        Layer(String n) {
            name = n;
        }
    }

    /**
     * Array order is the cycle order. The make arguments are, in order, flux dissipation, max
     * speed, acceleration, time mult, energy damage and energy range.
     */
    private static final Layer[] LAYERS = new Layer[]{
            make("灼热", 0.70f, 0.70f, 1.00f, 1.30f, 1.00f, 1.00f),
            make("疾行", 0.80f, 1.30f, 1.30f, 1.00f, 1.00f, 1.00f),
            make("锐利", 1.50f, 1.00f, 1.00f, 1.00f, 1.25f, 1.15f),
            make("扩容", 2.00f, 1.00f, 1.00f, 1.00f, 0.70f, 1.00f),
            make("归零", 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f),
    };
    /**
     * Flux capacity multipliers, parallel to LAYERS by index, so both arrays must keep the same
     * length. Only index 3 raises capacity, by 1.5x.
     */
    private static final float[] FLUX_CAPACITY = new float[]{1.00f, 1.00f, 1.00f, 1.50f, 1.00f};

    private static Layer make(String n, float fd, float ms, float ac, float tm, float ed, float er) {
        Layer l = new Layer(n);
        l.fluxDissipation = fd;
        l.maxSpeed = ms;
        l.acceleration = ac;
        l.timeMult = tm;
        l.energyDamage = ed;
        l.energyRange = er;
        return l;
    }

    /**
     * Intentionally empty, so nothing changes while the system is running. The buff switches only
     * in unapply.
     */
    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        // Destroyed ships are skipped, so a hulk keeps whatever layer it had.
        if (ship == null || ship.isHulk()) return;
        MutableShipStatsAPI s = ship.getMutableStats();

        // Clearing must come first because applyLayer skips stats at 1. Without it, a stat the new
        // layer leaves unchanged would keep the previous layer's multiplier.
        clearBuffs(s);
        // With no stored index, getInt returns 0, so the first unapply applies index 1. Index 0 is
        // reached only after index 4 wraps around.
        int idx = (getInt(ship, KEY_LAYER) + 1) % LAYERS.length;
        ship.setCustomData(KEY_LAYER, idx);

        applyLayer(s, LAYERS[idx], FLUX_CAPACITY[idx]);

        // 懒注册 BoostUIManager 插件；舰船被毁后由它自行移除。
        if (ship.getCustomData().get(KEY_PLUGIN) == null) {
            try {
                BoostUIManager plugin = new BoostUIManager(ship);
                ship.setCustomData(KEY_PLUGIN, plugin);
                Global.getCombatEngine().addPlugin(plugin);
            } catch (Throwable t) {
                Global.getLogger(PhaseTeleporterStats_asihn.class).warn("相位传送 buff：注册 UI 失败", t);
            }
        }
    }

    private static void clearBuffs(MutableShipStatsAPI s) {
        s.getFluxDissipation().unmodify(BUFF_ID);
        s.getMaxSpeed().unmodify(BUFF_ID);
        s.getAcceleration().unmodify(BUFF_ID);
        s.getTimeMult().unmodify(BUFF_ID);
        s.getEnergyWeaponDamageMult().unmodify(BUFF_ID);
        s.getEnergyWeaponRangeBonus().unmodify(BUFF_ID);
        s.getFluxCapacity().unmodify(BUFF_ID);
    }

    private static void applyLayer(MutableShipStatsAPI s, Layer l, float fc) {
        // Only non-1 multipliers are registered. Layer 0, for example, sets dissipation and max
        // speed to 0.7 and time mult to 1.3.
        if (l.fluxDissipation != 1f) s.getFluxDissipation().modifyMult(BUFF_ID, l.fluxDissipation);
        if (l.maxSpeed != 1f) s.getMaxSpeed().modifyMult(BUFF_ID, l.maxSpeed);
        if (l.acceleration != 1f) s.getAcceleration().modifyMult(BUFF_ID, l.acceleration);
        if (l.timeMult != 1f) s.getTimeMult().modifyMult(BUFF_ID, l.timeMult);
        if (l.energyDamage != 1f) s.getEnergyWeaponDamageMult().modifyMult(BUFF_ID, l.energyDamage);
        if (l.energyRange != 1f) s.getEnergyWeaponRangeBonus().modifyMult(BUFF_ID, l.energyRange);
        if (fc != 1f) s.getFluxCapacity().modifyMult(BUFF_ID, fc);
    }

    private static int getInt(ShipAPI ship, String key) {
        Object o = ship.getCustomData().get(key);
        return (o instanceof Integer) ? (Integer) o : 0;
    }

    // ================================================================================
    //  每帧向玩家状态面板推送当前 buff 层；跟踪的舰船被毁后从引擎中移除自身。
    // ================================================================================
    public static class BoostUIManager implements EveryFrameCombatPlugin {
        /**
         * Each plugin tracks exactly one ship, and each ship gets its own plugin.
         */
        private final ShipAPI ship;
        private CombatEngineAPI engine;

        public BoostUIManager(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void init(CombatEngineAPI engine) {
            this.engine = engine;
        }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            // engine is assigned in init, and advance does nothing until init has run.
            if (engine == null) return;
            // 跟踪舰船已不存在或已被毁：从引擎中移除自己。
            if (ship == null || ship.isHulk() || !ship.isAlive()) {
                // Removing itself stops the per-frame work once the ship is a hulk or no longer
                // alive.
                engine.removePlugin(this);
                return;
            }
            // For non-player ships the plugin stays registered but pushes nothing to the panel.
            if (ship != engine.getPlayerShip()) return;

            int idx = getInt(ship, KEY_LAYER);
            Layer l = LAYERS[idx];

            String iconKey = Global.getSettings().getSpriteName("fx", ICON_KEY);
            String icon = (iconKey != null && !iconKey.isEmpty()) ? iconKey : ICON_FALLBACK;

            String detail = buildDetail(l, idx);

            // 常驻图标 + 层名 + 具体增益列表。
            engine.maintainStatusForPlayerShip(BUFF_ID, icon, "相位传送：" + l.name, detail, false);
        }

        // 仅列出倍率不为 1 的属性（以百分比 ± 显示）。
        private String buildDetail(Layer l, int idx) {
            StringBuilder sb = new StringBuilder();

            // Rounding hides float error: 1.15f − 1 gives 14.999998, which rounds to 15 and shows
            // "+15%". A multiplier of 0.7 shows "-30%".
            if (l.fluxDissipation != 1f) sb.append(formatPct(Math.round((l.fluxDissipation - 1f) * 100f))).append(" 散福能  ");
            if (l.maxSpeed != 1f) sb.append(formatPct(Math.round((l.maxSpeed - 1f) * 100f))).append(" 最大速度  ");
            if (l.acceleration != 1f) sb.append(formatPct(Math.round((l.acceleration - 1f) * 100f))).append(" 加速度  ");
            if (l.timeMult != 1f) sb.append(formatPct(Math.round((l.timeMult - 1f) * 100f))).append(" 时间流速  ");
            if (l.energyDamage != 1f) sb.append(formatPct(Math.round((l.energyDamage - 1f) * 100f))).append(" 能量伤害  ");
            if (l.energyRange != 1f) sb.append(formatPct(Math.round((l.energyRange - 1f) * 100f))).append(" 射程  ");
            // The bounds check guards FLUX_CAPACITY against an index beyond its length.
            if (idx < FLUX_CAPACITY.length && FLUX_CAPACITY[idx] != 1f) sb.append(formatPct(Math.round((FLUX_CAPACITY[idx] - 1f) * 100f))).append(" 幅能容量  ");

            // The all-1 layer produces "无加成". trim removes the trailing separator spaces.
            return (sb.length() == 0) ? "无加成" : sb.toString().trim();
        }

        private String formatPct(int pct) {
            // Non-negative values get an explicit plus sign, so a gain shows as "+50%".
            return (pct >= 0 ? "+" : "") + pct + "%";
        }

        // 读取舰船自定义数据中的整数，缺失或类型不符时返回 0。
        private static int getInt(ShipAPI ship, String key) {
            Object o = ship.getCustomData().get(key);
            return (o instanceof Integer) ? (Integer) o : 0;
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
}
