/*
 * Stand-in for the game's interval timer: each interval lasts a random time in [min, max], and
 * intervalElapsed is true once, right after the advance that completed it. Not the game's code.
 */
package com.fs.starfarer.api.util;

public class IntervalUtil {

    private final float min, max;
    private float interval, elapsed;
    private boolean intervalElapsed;

    public IntervalUtil(float min, float max) {
        this.min = min;
        this.max = max;
        interval = nextInterval();
    }

    private float nextInterval() {
        return min + (float) Math.random() * (max - min);
    }

    public void advance(float amount) {
        intervalElapsed = false;
        elapsed += amount;
        if (elapsed >= interval) {
            elapsed -= interval;
            interval = nextInterval();
            intervalElapsed = true;
        }
    }

    public boolean intervalElapsed() {
        return intervalElapsed;
    }
}
