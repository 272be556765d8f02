/*
 * Stand-in for LazyLib's SimpleEntity (a mod library that no registry serves): a fixed point as a
 * combat entity, for arcs between points. Not LazyLib's code.
 */
package org.lazywizard.lazylib.combat.entities;

import com.fs.starfarer.api.combat.CombatEntityAPI;

import org.lwjgl.util.vector.Vector2f;

public class SimpleEntity extends CombatEntityAPI {

    public SimpleEntity(Vector2f location) {
        super(location, 0f);
    }
}
