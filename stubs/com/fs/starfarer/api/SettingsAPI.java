/*
 * Stand-in for the game's settings: sprite names by category and key, as the data files would
 * list them (none unless the game's part adds them), and sprites by path. Not the game's code.
 */
package com.fs.starfarer.api;

import com.fs.starfarer.api.graphics.SpriteAPI;

import java.util.HashMap;
import java.util.Map;

public class SettingsAPI {

    private final Map<String, String> spriteNames = new HashMap<>();

    public void putSpriteName(String category, String key, String path) {
        spriteNames.put(category + "/" + key, path);
    }

    /** Null when the category holds no sprite under that key. */
    public String getSpriteName(String category, String key) {
        return spriteNames.get(category + "/" + key);
    }

    public SpriteAPI getSprite(String path) {
        return new SpriteAPI(path);
    }
}
