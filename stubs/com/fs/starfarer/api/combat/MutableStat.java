/*
 * Stand-in for the game's modifiable stat: a base value with flat, percent and multiplier
 * modifiers keyed by id; the modified value is (base + flats) x (1 + percents / 100) x mults.
 * Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStat {

    private float base;
    private final Map<String, Float> flat = new LinkedHashMap<>();
    private final Map<String, Float> percent = new LinkedHashMap<>();
    private final Map<String, Float> mult = new LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
    }

    public void modifyFlat(String id, float value) { flat.put(id, value); }
    public void modifyPercent(String id, float value) { percent.put(id, value); }
    public void modifyMult(String id, float value) { mult.put(id, value); }

    public void unmodify(String id) {
        flat.remove(id);
        percent.remove(id);
        mult.remove(id);
    }

    public void setBaseValue(float base) { this.base = base; }

    public float getModifiedValue() {
        float value = base;
        for (float f : flat.values()) value += f;
        float pct = 0f;
        for (float p : percent.values()) pct += p;
        value *= 1f + pct / 100f;
        for (float m : mult.values()) value *= m;
        return value;
    }

    /** True while any modifier is registered, of any kind. */
    public boolean isModified() {
        return !flat.isEmpty() || !percent.isEmpty() || !mult.isEmpty();
    }

    @Override
    public String toString() {
        return base + " -> " + getModifiedValue() + " (flat " + flat + ", percent " + percent + ", mult " + mult + ")";
    }
}
