/*
 * A ring of cloud sprites that follows a ship, itself a combat plugin. attachTo builds it from
 * Params with initialMembers members and adds it to the engine. Each member sits at an angle and
 * an offset from the ship, lives a few seconds, and the whole ring turns at a fixed rate; dead
 * members come back at memberRespawnRate per second while the shroud is not despawning. With
 * flashes enabled, random members flash flashFrequency times a second. A negative duration lasts
 * until startDespawn; once the fade ends, the shroud is expired and removes itself.
 */
package data.scripts.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class asihn_ShroudUtil implements EveryFrameCombatPlugin {

    /** Everything a shroud is built from; createBaselineParams gives a default for each. */
    public static class Params {
        public Color color;
        public Color flashFringeColor;
        public Color flashCoreColor;
        public String flashSpritePath;
        public boolean flashIsAtlas;
        public int flashAtlasCols;
        public int flashAtlasRows;
        public float minOffset;
        public float maxOffset;
        public int initialMembers;
        public float baseSpriteSize;
        public float memberRespawnRate;
        public int maxRespawnPerTick;
        public float offsetRotationDegreesPerSecond;
        public boolean enableFlash;
        public float flashFrequency;
        public float flashRadius;
        public float flashCoreRadiusMult;
        /** Seconds the shroud lasts; below 0 it lasts until startDespawn. */
        public float duration;
        public float fadeOutTime;
    }

    /** Member lifetimes, in seconds. */
    private static final float MEMBER_LIFE_MIN = 2f, MEMBER_LIFE_MAX = 4f;

    private static class Member {
        float angle, offset, size, age, life;
        int cell;
    }

    private final ShipAPI ship;
    private final Params p;
    private final List<Member> members = new ArrayList<>();
    private CombatEngineAPI engine;
    private SpriteAPI sprite;
    private float elapsed, rotation, respawnBudget, flashBudget;
    private boolean despawning, expired;
    private float fadeTime, fadeElapsed;

    public static Params createBaselineParams() {
        Params p = new Params();
        p.color = new Color(255, 255, 255, 100);
        p.flashFringeColor = Color.WHITE;
        p.flashCoreColor = Color.WHITE;
        p.flashSpritePath = "graphics/fx/nebula_colorless.png";
        p.flashIsAtlas = false;
        p.flashAtlasCols = 1;
        p.flashAtlasRows = 1;
        p.minOffset = 100f;
        p.maxOffset = 150f;
        p.initialMembers = 20;
        p.baseSpriteSize = 64f;
        p.memberRespawnRate = 10f;
        p.maxRespawnPerTick = 1;
        p.offsetRotationDegreesPerSecond = 20f;
        p.enableFlash = false;
        p.flashFrequency = 1f;
        p.flashRadius = 40f;
        p.flashCoreRadiusMult = 0.5f;
        p.duration = -1f;
        p.fadeOutTime = 1f;
        return p;
    }

    public static asihn_ShroudUtil attachTo(ShipAPI ship, Params params) {
        asihn_ShroudUtil shroud = new asihn_ShroudUtil(ship, params);
        Global.getCombatEngine().addPlugin(shroud);
        return shroud;
    }

    private asihn_ShroudUtil(ShipAPI ship, Params params) {
        this.ship = ship;
        this.p = params;
        for (int i = 0; i < params.initialMembers; i++) members.add(newMember());
    }

    private Member newMember() {
        Member m = new Member();
        m.angle = MathUtils.getRandomNumberInRange(0f, 360f);
        m.offset = MathUtils.getRandomNumberInRange(p.minOffset, p.maxOffset);
        m.size = p.baseSpriteSize * MathUtils.getRandomNumberInRange(0.75f, 1.25f);
        m.life = MathUtils.getRandomNumberInRange(MEMBER_LIFE_MIN, MEMBER_LIFE_MAX);
        m.cell = MathUtils.getRandomNumberInRange(0, Math.max(1, p.flashAtlasCols * p.flashAtlasRows) - 1);
        return m;
    }

    private Vector2f memberLocation(Member m) {
        return MathUtils.getPointOnCircumference(ship.getLocation(), m.offset, m.angle + rotation);
    }

    public boolean isExpired() {
        return expired;
    }

    /** Fades the shroud out over the given seconds; a second call changes nothing. */
    public void startDespawn(float seconds) {
        if (despawning) return;
        despawning = true;
        fadeTime = seconds;
        fadeElapsed = 0f;
    }

    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        if (engine == null || engine.isPaused() || expired) return;
        elapsed += amount;
        rotation += p.offsetRotationDegreesPerSecond * amount;

        boolean shipGone = ship.isHulk() || !ship.isAlive();
        if (shipGone || (p.duration >= 0f && elapsed >= p.duration)) startDespawn(p.fadeOutTime);
        if (despawning) {
            fadeElapsed += amount;
            if (fadeElapsed >= fadeTime) {
                expired = true;
                engine.removePlugin(this);
                return;
            }
        }

        Iterator<Member> it = members.iterator();
        while (it.hasNext()) {
            Member m = it.next();
            m.age += amount;
            if (m.age >= m.life) it.remove();
        }

        if (!despawning) {
            respawnBudget = Math.min(respawnBudget + p.memberRespawnRate * amount, p.maxRespawnPerTick);
            int respawn = Math.min((int) respawnBudget, p.initialMembers - members.size());
            for (int i = 0; i < respawn; i++) members.add(newMember());
            if (respawn > 0) respawnBudget -= respawn;

            if (p.enableFlash && !members.isEmpty()) {
                flashBudget += p.flashFrequency * amount;
                while (flashBudget >= 1f) {
                    flashBudget -= 1f;
                    Vector2f loc = memberLocation(members.get(MathUtils.getRandomNumberInRange(0, members.size() - 1)));
                    engine.addSmoothParticle(loc, new Vector2f(ship.getVelocity()), p.flashRadius, 1f, 0.2f, p.flashFringeColor);
                    engine.addSmoothParticle(loc, new Vector2f(ship.getVelocity()), p.flashRadius * p.flashCoreRadiusMult,
                            1f, 0.2f, p.flashCoreColor);
                }
            }
        }
    }

    @Override
    public void renderInWorldCoords(ViewportAPI viewport) {
        if (expired) return;
        if (sprite == null) sprite = Global.getSettings().getSprite(p.flashSpritePath);
        float fade = despawning && fadeTime > 0f ? Math.max(0f, 1f - fadeElapsed / fadeTime) : 1f;
        for (Member m : members) {
            if (p.flashIsAtlas) {
                sprite.setTexWidth(1f / p.flashAtlasCols);
                sprite.setTexHeight(1f / p.flashAtlasRows);
                sprite.setTexX((m.cell % p.flashAtlasCols) / (float) p.flashAtlasCols);
                sprite.setTexY((m.cell / p.flashAtlasCols) / (float) p.flashAtlasRows);
            }
            sprite.setColor(p.color);
            // Members fade in and out over their life, and all of them with the despawn.
            sprite.setAlphaMult(fade * (float) Math.sin(Math.PI * m.age / m.life));
            sprite.setSize(m.size, m.size);
            Vector2f loc = memberLocation(m);
            sprite.renderAtCenter(loc.x, loc.y);
        }
    }

    @Override
    public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {
    }

    @Override
    public void renderInUICoords(ViewportAPI viewport) {
    }
}
