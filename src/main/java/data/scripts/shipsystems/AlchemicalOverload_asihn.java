/*
 * Grants a timed missile damage bonus once the ship system turns off. unapply applies the
 * multiplier, stores a ten-second countdown in the ship's custom data and registers one per-ship
 * combat plugin. That plugin counts the timer down each frame and shows the remaining time as a
 * status line when the ship is the player's. On expiry, or when the ship dies, it removes the
 * bonus, clears both custom data keys and removes itself. Using the system again while the plugin
 * runs only resets the countdown.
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
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;

import java.util.List;

public class AlchemicalOverload_asihn extends BaseShipSystemScript {

    /**
     * The same modifier id and status key are used each time, so a repeat use replaces rather than
     * stacks the bonus, and cleanup removes it by this id.
     */
    private static final String BUFF_ID = "asihn_alchemical_overload";
    private static final String KEY_TIMER = "asihn_alchemical_overload_timer";
    private static final String KEY_PLUGIN = "asihn_alchemical_overload_plugin";
    private static final String ICON_KEY = "asihn_alchemical_overload_icon";
    private static final String ICON_FALLBACK = "graphics/icons/hullsys/ammo_feeder.png";
    
    /**
     * Seconds the bonus lasts after each use.
     */
    private static final float DURATION = 10f;
    private static final float DAMAGE_BONUS = 0.50f; 

    /**
     * Does nothing while the system is active; the whole effect starts in unapply.
     */
    @Override
    public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // A missing or hulked ship gets no bonus.
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null || ship.isHulk()) return;

        // 1. 应用增益
        ship.getMutableStats().getMissileWeaponDamageMult().modifyMult(BUFF_ID, 1f + DAMAGE_BONUS);
        
        // 2. 设置计时器
        ship.setCustomData(KEY_TIMER, DURATION);

        // 3. 注册 UI 维护插件 (只有当插件没在运行时才注册，防止重复)
        if (ship.getCustomData().get(KEY_PLUGIN) == null) {
            // An error during registration is logged instead of propagating out of unapply.
            try {
                OverloadUIManager manager = new OverloadUIManager(ship);
                ship.setCustomData(KEY_PLUGIN, manager);
                Global.getCombatEngine().addPlugin(manager);
            } catch (Throwable t) {
                Global.getLogger(AlchemicalOverload_asihn.class).warn("炼金超载：注册 UI 失败", t);
            }
        }
    }

    /**
     * 专门负责在战斗中维护 UI 的插件
     */
    public static class OverloadUIManager implements EveryFrameCombatPlugin {
        /**
         * The ship whose timer and bonus this plugin owns; each ship has at most one plugin,
         * tracked under KEY_PLUGIN.
         */
        private final ShipAPI ship;
        private CombatEngineAPI engine;

        public OverloadUIManager(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void init(CombatEngineAPI engine) { this.engine = engine; }

        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            // Before init there is no engine to report to or remove from, so nothing runs.
            if (engine == null) return;

            // 如果舰船挂了或者移除了，直接清理
            if (ship == null || ship.isHulk() || !ship.isAlive()) {
                cleanup();
                return;
            }

            Object obj = ship.getCustomData().get(KEY_TIMER);
            // A missing or non-Float timer ends the effect at once.
            if (!(obj instanceof Float)) {
                cleanup();
                return;
            }

            float timer = (Float) obj;
            // Example: a timer of 0.5 with a 0.6 s frame drops to -0.1 and ends the effect, while
            // 3.46 stays and is shown as 3.5s.
            timer -= amount;

            if (timer <= 0) {
                cleanup();
            } else {
                ship.setCustomData(KEY_TIMER, timer);

                // 只有玩家舰船显示 UI
                if (ship == engine.getPlayerShip()) {
                    // Falls back to a fixed icon path when settings have no sprite under this key.
                    String icon = Global.getSettings().getSpriteName("fx", ICON_KEY);
                    if (icon == null || icon.isEmpty()) icon = ICON_FALLBACK;

                    // maintainStatusForPlayerShip 是关键，它需要持续调用
                    engine.maintainStatusForPlayerShip(
                            BUFF_ID,
                            icon,
                            "炼金超载",
                            "+50% 导弹伤害  (" + String.format("%.1f", timer) + "s)",
                            false
                    );
                }
            }
        }

        /**
         * Clearing KEY_PLUGIN lets a later use register a new plugin.
         */
        private void cleanup() {
            if (ship != null) {
                // 确保移除数值增益（防止系统时间结束后没恢复）
                ship.getMutableStats().getMissileWeaponDamageMult().unmodify(BUFF_ID);
                // 清理数据
                ship.setCustomData(KEY_TIMER, null);
                ship.setCustomData(KEY_PLUGIN, null);
            }
            // 移除自身
            if (engine != null) {
                engine.removePlugin(this);
            }
        }

        @Override
        public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {}
        @Override
        public void renderInWorldCoords(ViewportAPI viewport) {}
        @Override
        public void renderInUICoords(ViewportAPI viewport) {}
    }
}
