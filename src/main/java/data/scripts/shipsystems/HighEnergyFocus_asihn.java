/*
 * Turns the ship system into a randomized buff. The first apply of an activation draws a random
 * hue and caches it in ship custom data. Each channel's distance from the reference color then
 * sets three values: hull and armor damage reduction, an energy weapon damage percent, and a
 * chance for beam hits to become hard flux. Every frame apply scales these by effectLevel,
 * publishes the flux chance for the static listener, and drives the core weapon's spin, tint, arcs
 * and shroud. unapply removes the modifiers, whitens the core, fades the shroud and nulls every
 * per-activation key, so the next activation draws a new color.
 */
package data.scripts.shipsystems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import data.scripts.util.asihn_ShroudUtil;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.combat.entities.SimpleEntity;
import org.lwjgl.util.vector.Vector2f;

/**
 * 高能聚焦。
 *
 * 每次激活抽一枚随机光谱色，按其与基准色 (59,166,173) 各通道的偏离程度换算：
 * - 红：船体/装甲减伤；
 * - 绿：能量武器伤害加成；
 * - 蓝：光束伤害转为硬辐能的概率（由 {@link BeamHardFluxListener} 实现）。
 * 系统生效期间核心武器持续旋转并染成该颜色，周期性在舰船周围发射电弧，并附加同色的环绕云雾效果。
 */
public class HighEnergyFocus_asihn extends BaseShipSystemScript {

    // ---------- 核心炫光常量 ----------
    /** 核心武器槽位 ID。 */
    private static final String CORE_SLOT_ID = "CORE";
    /** 核心旋转角速度，度/秒。 */
    private static final float CORE_ROTATION_SPEED = 45f;

    // ---------- 公式常量（按各通道与基准色的偏离程度换算）----------
    /** 基准色。 */
    private static final int BASE_R = 59, BASE_G = 166, BASE_B = 173;
    /**
     * Percent range of hull and armor damage reduction. At fr = 1 and full effectLevel the damage
     * taken multiplier reaches 0.
     */
    private static final float HULL_REDUCTION_MIN = 25f, HULL_REDUCTION_MAX = 100f;
    /**
     * Percent range added to energy weapon damage, chosen by the green channel's deviation.
     */
    private static final float ENERGY_BONUS_MIN = 50f, ENERGY_BONUS_MAX = 100f;
    /**
     * Percent range for the chance that a beam hit is forced to hard flux, chosen by the blue
     * channel's deviation.
     */
    private static final float FLUX_CONV_MIN = 50f, FLUX_CONV_MAX = 100f;

    // ---------- 闪电常量 ----------
    /** 电弧发射间隔（秒）：越小闪电越密集。 */
    private static final float ARC_INTERVAL = 0.08f;
    /** 电弧粗细。 */
    private static final float ARC_WIDTH = 6f;

    /** 电弧端点距舰船中心的半径范围。 */
    private static final float ARC_RADIUS_MIN = 330f, ARC_RADIUS_MAX = 350f;
    /** 电弧两端点的最大半张角（度）。 */
    private static final float ARC_HALF_SPREAD_MAX = 15f;
    /** 电弧颜色各通道的随机浮动幅度，让闪电不是单调一种色。 */
    private static final int ARC_COLOR_JITTER = 20;

    // ---------- 环绕云雾常量 ----------
    private static final float SHROUD_RADIUS_MIN = 300f;
    /**
     * Shroud members sit 300 to 350 units from the ship center. The ring orbits at SHROUD_ROTATION
     * degrees per second, and the cloud color uses alpha 110 of 255.
     */
    private static final float SHROUD_RADIUS_MAX = 350f;
    private static final int SHROUD_MEMBERS = 40;
    private static final float SHROUD_SPRITE_SIZE = 96f;
    private static final float SHROUD_ROTATION = 40f;
    private static final int SHROUD_ALPHA = 110;
    /** 核心染色的透明度。 */
    private static final int DISPLAY_ALPHA = 128;

    // ---------- 舰船自定义数据键 ----------
    public static final String KEY_OVERRIDE = "asihn_focus_override";
    /**
     * Float accumulator of frame time since the last arc. It carries the remainder past
     * ARC_INTERVAL between frames.
     */
    public static final String KEY_ARC_TIMER = "asihn_focus_arc_timer";
    /**
     * Color drawn for the current activation. If it is present, the draw has already happened and
     * must not be repeated.
     */
    public static final String KEY_CORE_COLOR = "asihn_focus_core_color";
    /** 硬辐能转化概率（百分比），由监听器读取。 */
    public static final String KEY_FLUX_CONV = "asihn_focus_flux_conv";
    /**
     * Holds the asihn_ShroudUtil instance attached during this activation, so later frames can
     * test whether it has expired and fade it out.
     */
    public static final String KEY_SHROUD = "asihn_focus_shroud";

    /**
     * Called every frame while the system is in use. All modifiers are rebuilt from the cached
     * color times effectLevel, so they ramp up during IN and down during OUT under the same id.
     */
    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) return;

        // === 抽随机光谱色（每次激活抽一枚；全周期固定）===
        Color base;
        // Reading the cached color keeps one draw per activation. Without it, every frame would
        // roll a new color and new stat values.
        Object stored = ship.getCustomData().get(KEY_CORE_COLOR);
        if (stored instanceof Color) {
            base = (Color) stored;
        } else {
            base = randomSpectrumColor();
            ship.setCustomData(KEY_CORE_COLOR, base);
        }
        int r = base.getRed(), g = base.getGreen(), b = base.getBlue();

        // === 各通道偏离程度，按该通道可能的最大偏离归一化到 [0,1] ===
        float fr = (float) Math.abs(r - BASE_R) / Math.max(BASE_R, 255 - BASE_R);
        // Each divisor is the larger distance the channel can move from its base value, so f stays
        // in [0,1]. Red divides by max(59,196) = 196, green by 166 and blue by 173. For example, r
        // = 255 gives fr = 1 and r = 59 gives fr = 0.
        float fg = (float) Math.abs(g - BASE_G) / Math.max(BASE_G, 255 - BASE_G);
        float fb = (float) Math.abs(b - BASE_B) / Math.max(BASE_B, 255 - BASE_B);

        // Linear interpolation between MIN and MAX. Hue 0 yields the color (255,26,26), which
        // gives fr = 1, fg ≈ 0.843 and fb ≈ 0.850. That makes hullReduction = 100, energy ≈ 92.2
        // and fluxBase ≈ 92.5.
        float hullReduction = HULL_REDUCTION_MIN + fr * (HULL_REDUCTION_MAX - HULL_REDUCTION_MIN);
        float energy = ENERGY_BONUS_MIN + fg * (ENERGY_BONUS_MAX - ENERGY_BONUS_MIN);
        float fluxBase = FLUX_CONV_MIN + fb * (FLUX_CONV_MAX - FLUX_CONV_MIN);

        // --- 减伤 ---
        float reduction = (hullReduction * 0.01f) * effectLevel;
        // For hullReduction = 62.5 at effectLevel 1, reduction is 0.625 and damage taken is
        // multiplied by 0.375. At effectLevel 0.5, reduction is 0.3125.
        stats.getHullDamageTakenMult().modifyMult(id, 1f - reduction);
        stats.getArmorDamageTakenMult().modifyMult(id, 1f - reduction);

        // --- 能量伤害（百分比加成）：effectLevel * ENERGY_BONUS ---
        stats.getEnergyWeaponDamageMult().modifyPercent(id, energy * effectLevel);

        // --- 硬辐能转化概率 ---
        ship.setCustomData(KEY_FLUX_CONV, fluxBase * effectLevel);

        // --- 首次 apply 时注册伤害修改器，之后不再移除 ---
        if (!ship.hasListenerOfClass(BeamHardFluxListener.class)) {
            // The class check keeps a single listener across repeated activations. The listener
            // stays on the ship after the system ends and gates itself on the system being active.
            ship.addListener(new BeamHardFluxListener());
        }

        // --- 核心炫光、闪电与云雾 ---
        advanceCore(ship, state, effectLevel, base);

        // --- 状态常显（面板）---
        maintainStatus(ship, r, g, b, hullReduction, energy, fluxBase);
    }

    /**
     * The stat modifiers are removed before the null-ship check because they are keyed only on
     * stats and id.
     */
    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // 卸掉减伤与能量伤害。
        stats.getHullDamageTakenMult().unmodify(id);
        stats.getArmorDamageTakenMult().unmodify(id);
        stats.getEnergyWeaponDamageMult().unmodify(id);

        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) return;
        // 核心颜色还原为白色（角度保持旋转后的值）。
        WeaponAPI core = findCoreWeapon(ship);
        if (core != null) {
            if (core.getSprite() != null) {
                core.getSprite().setColor(Color.WHITE);
            }
            if (core.getGlowSpriteAPI() != null) {
                core.getGlowSpriteAPI().setColor(Color.WHITE);
            }
            // A glow amount of 0 removes the colored glow that advanceCore forces to 1 every
            // frame.
            core.setGlowAmount(0f, Color.WHITE);
        }
        // 云雾淡出。
        Object so = ship.getCustomData().get(KEY_SHROUD);
        // The shroud fades over one second instead of vanishing at once. Its reference is dropped
        // just below.
        if (so instanceof asihn_ShroudUtil) ((asihn_ShroudUtil) so).startDespawn(1f);
        // 清空本次激活的自定义数据；下次激活重新抽色。
        ship.setCustomData(KEY_CORE_COLOR, null);
        ship.setCustomData(KEY_FLUX_CONV, null);
        ship.setCustomData(KEY_ARC_TIMER, null);
        ship.setCustomData(KEY_SHROUD, null);
    }

    /**
     * Only index 0 yields a status line, and it is not flagged as a debuff. The detailed numbers
     * come from maintainStatus.
     */
    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            return new StatusData("高能聚焦", false);
        }
        return null;
    }


    /** 仅对玩家座舰显示抽到的颜色与对应数值。 */
    private void maintainStatus(ShipAPI ship, int r, int g, int b, float hullReduction, float energy, float fluxBase) {
        // The panel entry must be refreshed every frame to stay visible. It shows the unscaled
        // values truncated to int, so 62.5 appears as 62.
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        if (ship != engine.getPlayerShip()) return;
        engine.maintainStatusForPlayerShip("asihn_highenergyfocus",
                "graphics/asihn/icons/hullsys/highenergyfocus_asihn.png",
                "你抽到了[" + r + "," + g + "," + b + "]",
                "减伤 " + (int) hullReduction + "%  能量 +" + (int) energy + "%  硬辐能 " + (int) fluxBase + "%",
                false);
    }

    // ---------------------------------------------------------------------------
    //  核心炫光（匀速旋转并染色；IN/ACTIVE 阶段周期闪电；effectLevel 大于 0.01 时维持云雾）。
    // ---------------------------------------------------------------------------
    private void advanceCore(ShipAPI ship, State state, float effectLevel, Color base) {
        // With no weapon on the CORE slot, all visuals, arcs and the shroud are skipped, but the
        // stat effects from apply still hold.
        WeaponAPI core = findCoreWeapon(ship);
        if (core == null) return;

        CombatEngineAPI engine = Global.getCombatEngine();
        // Frame time drives both the rotation and the arc timer.
        float amount = engine.getElapsedInLastFrame();
        ship.setCustomData(KEY_OVERRIDE, true);

        // 逆时针自转（固定速度），角度保持在 [0,360)。
        float a = core.getCurrAngle() + CORE_ROTATION_SPEED * amount;
        while (a >= 360f) a -= 360f;
        while (a < 0f) a += 360f;
        // A 0.02 s frame adds 0.9 degrees. The while loops keep the angle in [0,360) even after a
        // long frame.
        core.setCurrAngle(a);

        // 每帧把核心本体与发光精灵染成该颜色。
        Color c = new Color(base.getRed(), base.getGreen(), base.getBlue(), DISPLAY_ALPHA);
        // The tint uses alpha 128 and is reapplied every frame. unapply resets it to white.
        if (core.getSprite() != null) core.getSprite().setColor(c);
        if (core.getGlowSpriteAPI() != null) core.getGlowSpriteAPI().setColor(c);
        core.setGlowAmount(1f, c);


        // --- 闪电计时：每帧最多发射一道电弧 ---
        if (state == State.IN || state == State.ACTIVE) {
            // The timer advances only during IN and ACTIVE, so no arcs fire during OUT. The
            // leftover time stays stored until unapply clears it.
            Object t = ship.getCustomData().get(KEY_ARC_TIMER);
            float timer = (t instanceof Float ? (Float) t : 0f) + amount;
            // At most one arc fires per frame. After a 0.2 s frame the timer reads 0.2, one arc
            // fires and 0.12 carries over, so the next frame fires again.
            if (timer >= ARC_INTERVAL) {
                timer -= ARC_INTERVAL;
                spawnCoreArc(ship, base, engine);
            }
            ship.setCustomData(KEY_ARC_TIMER, timer);
        }

        // --- 环绕云雾：生效时缺失或已过期则重新附着，否则淡出 ---
        Object so = ship.getCustomData().get(KEY_SHROUD);
        asihn_ShroudUtil shroud = (so instanceof asihn_ShroudUtil) ? (asihn_ShroudUtil) so : null;
        // Once effectLevel drops to 0.01 or below during OUT, the shroud starts fading and the key
        // is cleared.
        if (effectLevel > 0.01f) {
            // A new shroud is built when none is stored or when the stored one has expired.
            // Otherwise the existing instance keeps running.
            if (shroud == null || shroud.isExpired()) {
                asihn_ShroudUtil.Params p = asihn_ShroudUtil.createBaselineParams();
                p.color = new Color(base.getRed(), base.getGreen(), base.getBlue(), SHROUD_ALPHA);
                p.flashFringeColor = new Color(base.getRed(), base.getGreen(), base.getBlue(), 255);
                p.flashCoreColor = Color.WHITE;
                p.flashSpritePath = "graphics/fx/nebula_colorless.png";
                p.flashIsAtlas = true;
                p.flashAtlasCols = 4;
                p.flashAtlasRows = 4;
                p.minOffset = SHROUD_RADIUS_MIN;
                p.maxOffset = SHROUD_RADIUS_MAX;
                p.initialMembers = SHROUD_MEMBERS;
                p.baseSpriteSize = SHROUD_SPRITE_SIZE;
                p.memberRespawnRate = 60f;
                p.maxRespawnPerTick = 2;
                p.offsetRotationDegreesPerSecond = SHROUD_ROTATION;
                p.enableFlash = true;
                p.flashFrequency = 5f;
                p.flashRadius = 60f;
                p.flashCoreRadiusMult = 0.5f;
                p.duration = -1f;
                p.fadeOutTime = 1f;
                shroud = asihn_ShroudUtil.attachTo(ship, p);
                ship.setCustomData(KEY_SHROUD, shroud);
            }
        } else {
            // The fade starts only once because the key is nulled right after. Later frames see
            // shroud as null.
            if (shroud != null && !shroud.isExpired()) shroud.startDespawn(1f);
            ship.setCustomData(KEY_SHROUD, null);
        }
    }




    /**
     * Returns the first weapon whose slot id is CORE, or null. This linear scan runs every frame
     * from advanceCore and once from unapply.
     */
    private WeaponAPI findCoreWeapon(ShipAPI ship) {
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (CORE_SLOT_ID.equals(w.getSlot().getId())) return w;
        }
        return null;
    }

    /** 在舰船周围圆环上随机两点间发射一道无伤害电弧，颜色微抖。 */
    private void spawnCoreArc(ShipAPI ship, Color base, CombatEngineAPI engine) {
        Vector2f loc = ship.getLocation();
        // The two endpoints straddle a random angle by a half spread of 6 to 15 degrees (15 × 0.4
        // to 15 × 1). Each endpoint gets its own radius between 330 and 350, so the arc is a short
        // chord near the ring.
        float mid = MathUtils.getRandomNumberInRange(0f, 360f);
        float halfSpread = ARC_HALF_SPREAD_MAX * MathUtils.getRandomNumberInRange(0.4f, 1f);
        float ang1 = mid - halfSpread;
        float ang2 = mid + halfSpread;
        float r1 = MathUtils.getRandomNumberInRange(ARC_RADIUS_MIN, ARC_RADIUS_MAX);
        float r2 = MathUtils.getRandomNumberInRange(ARC_RADIUS_MIN, ARC_RADIUS_MAX);
        Vector2f p1 = MathUtils.getPointOnCircumference(loc, r1, ang1);
        Vector2f p2 = MathUtils.getPointOnCircumference(loc, r2, ang2);

        // 外缘色与核心色各自独立微抖。
        Color fringe = jitterColor(base);
        Color core = jitterColor(base);

        // Zero damage and zero EMP, a 9999 range, and the ship as source. Both endpoints are fixed
        // SimpleEntity points rather than real targets.
        engine.spawnEmpArc(ship,
                p1, new SimpleEntity(p1),
                new SimpleEntity(p2),
                DamageType.ENERGY, 0f, 0f, 9999f, null, ARC_WIDTH, fringe, core);
    }

    private Color randomSpectrumColor() {
        // Hue is uniform in [0,1) with saturation 0.9 and brightness 1. So at least one channel is
        // 255 and the lowest is about 26, for example hue 0 gives (255,26,26).
        return Color.getHSBColor((float) Math.random(), 0.9f, 1f);
    }
    private Color jitterColor(Color base) {
        // Each channel moves by an independent offset of up to ±20 and is clamped to 0–255. Alpha
        // is always opaque.
        int red = clamp255(base.getRed() + randJitter());
        int green = clamp255(base.getGreen() + randJitter());
        int blue = clamp255(base.getBlue() + randJitter());
        return new Color(red, green, blue, 255);
    }
    private int randJitter() {
        return MathUtils.getRandomNumberInRange(-ARC_COLOR_JITTER, ARC_COLOR_JITTER);
    }
    private int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // ================================================================================
    //  光束硬辐能转化修改器。
    // ================================================================================
    /**
     * 以本舰为来源的光束伤害，在系统激活期间按 {@link #KEY_FLUX_CONV} 中的百分比概率强制造成硬辐能。
     * 其它伤害不作改动。
     */
    public static class BeamHardFluxListener implements DamageDealtModifier {
        /**
         * Every path returns null. The only effect is flagging the DamageAPI as hard flux for beam
         * hits from a ship whose system is active.
         */
        public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            if (!(param instanceof BeamAPI)) return null;
            BeamAPI beam = (BeamAPI) param;
            ShipAPI src = beam.getSource();
            if (src == null) return null;
            ShipSystemAPI sys = src.getSystem();
            if (sys == null || !sys.isActive()) return null;

            // 读取转化概率；无数据时按 100 处理。
            Object o = src.getCustomData().get(KEY_FLUX_CONV);
            // A missing or non-Float value means every qualifying beam hit becomes hard flux.
            float chance = (o instanceof Float) ? (Float) o : 100f;
            // Math.random() × 100 falls in [0,100), so a chance of 92.5 converts about 92.5% of
            // hits, and a chance of 100 or more converts every hit.
            if ((Math.random() * 100.0) < chance) {
                damage.setForceHardFlux(true);
            }
            return null;
        }
    }
}
