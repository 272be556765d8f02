/*
 * Stand-in for the game's ship-system stats hook: apply every frame while the system runs, unapply
 * when it ends, getStatusData for the status panel. Not the game's code.
 */
package com.fs.starfarer.api.plugins;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;

public interface ShipSystemStatsScript {

    enum State {
        IN, ACTIVE, OUT, IDLE, COOLDOWN
    }

    class StatusData {
        public final String text;
        public final boolean isDebuff;

        public StatusData(String text, boolean isDebuff) {
            this.text = text;
            this.isDebuff = isDebuff;
        }
    }

    void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel);

    void unapply(MutableShipStatsAPI stats, String id);

    StatusData getStatusData(int index, State state, float effectLevel);
}
