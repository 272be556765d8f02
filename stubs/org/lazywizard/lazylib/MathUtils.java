/*
 * Stand-in for LazyLib's MathUtils (a mod library that no registry serves): random numbers and
 * points, and circle geometry. A null centre means the origin. Not LazyLib's code.
 */
package org.lazywizard.lazylib;

import java.util.concurrent.ThreadLocalRandom;

import org.lwjgl.util.vector.Vector2f;

public class MathUtils {

    public static float getRandomNumberInRange(float min, float max) {
        return min + (float) Math.random() * (max - min);
    }

    /** Both bounds included. */
    public static int getRandomNumberInRange(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /** The point at that distance and angle (degrees, 0 along +x) from the centre. */
    public static Vector2f getPointOnCircumference(Vector2f center, float radius, float angle) {
        double rad = Math.toRadians(angle);
        float x = center == null ? 0f : center.x;
        float y = center == null ? 0f : center.y;
        return new Vector2f(x + radius * (float) Math.cos(rad), y + radius * (float) Math.sin(rad));
    }

    /** A point spread evenly over the disc of that radius around the centre. */
    public static Vector2f getRandomPointInCircle(Vector2f center, float radius) {
        float r = radius * (float) Math.sqrt(Math.random());
        return getPointOnCircumference(center, r, getRandomNumberInRange(0f, 360f));
    }

    public static float getDistance(Vector2f from, Vector2f to) {
        return (float) Math.hypot(to.x - from.x, to.y - from.y);
    }
}
