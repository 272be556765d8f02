/*
 * Stand-in for the game's settings: the stand-in has no data files, so no category lists a sprite
 * name; sprites are made by path. Not the game's code.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.graphics.SpriteAPI;

public class SettingsAPI {

    /** Null: no category holds a sprite under any key. */
    public String getSpriteName(String category, String key) {
        return null;
    }

    public SpriteAPI getSprite(String path) {
        return new SpriteAPI();
    }
}
