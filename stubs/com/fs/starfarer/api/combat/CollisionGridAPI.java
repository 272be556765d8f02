/*
 * Stand-in for the game's object grid: the ships and projectiles whose collision circle reaches
 * into a box around a point. Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class CollisionGridAPI {

    private final CombatEngineAPI engine;

    public CollisionGridAPI(CombatEngineAPI engine) {
        this.engine = engine;
    }

    public Iterator<Object> getCheckIterator(Vector2f loc, float checkWidth, float checkHeight) {
        List<Object> found = new ArrayList<>();
        List<CombatEntityAPI> all = new ArrayList<>(engine.getShips());
        all.addAll(engine.getProjectiles());
        for (CombatEntityAPI e : all) {
            if (Math.abs(e.getLocation().x - loc.x) <= checkWidth / 2f + e.getCollisionRadius()
                    && Math.abs(e.getLocation().y - loc.y) <= checkHeight / 2f + e.getCollisionRadius()) found.add(e);
        }
        return found.iterator();
    }
}
