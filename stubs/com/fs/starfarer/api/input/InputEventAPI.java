/*
 * Stand-in for the game's input event, handed to battle-wide plugins. Not the game's code.
 */
package com.fs.starfarer.api.input;

public class InputEventAPI {
}
