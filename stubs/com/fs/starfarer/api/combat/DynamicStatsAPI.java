/*
 * Stand-in for the game's dynamic stats: stats made on first use by id, each with base 1.
 * Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.util.HashMap;
import java.util.Map;

public class DynamicStatsAPI {

    private final Map<String, MutableStat> stats = new HashMap<>();

    public MutableStat getStat(String id) {
        return stats.computeIfAbsent(id, k -> new MutableStat(1f));
    }

    public float getValue(String id) {
        return getStat(id).getModifiedValue();
    }
}
