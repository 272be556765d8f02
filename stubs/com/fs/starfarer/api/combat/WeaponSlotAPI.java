/*
 * Stand-in for the game's weapon slot: its id. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class WeaponSlotAPI {

    private final String id;

    public WeaponSlotAPI(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
