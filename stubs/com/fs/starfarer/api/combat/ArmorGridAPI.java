/*
 * Stand-in for the game's armor grid: a width x height grid of armor values, centred on its ship,
 * cellSize world units a cell (the ship's facing is not taken into account). Not the game's code.
 */
package com.fs.starfarer.api.combat;

import java.util.Arrays;

import org.lwjgl.util.vector.Vector2f;

public class ArmorGridAPI {

    private final CombatEntityAPI ship;
    private final float[][] grid;
    private final float cellSize;

    public ArmorGridAPI(CombatEntityAPI ship, int width, int height, float cellSize, float armorPerCell) {
        this.ship = ship;
        this.cellSize = cellSize;
        grid = new float[width][height];
        for (float[] column : grid) Arrays.fill(column, armorPerCell);
    }

    public float[][] getGrid() { return grid; }
    public float getArmorValue(int x, int y) { return grid[x][y]; }
    public void setArmorValue(int x, int y, float value) { grid[x][y] = value; }

    /** The cell that holds the point, or null when the point lies outside the grid. */
    public int[] getCellAtLocation(Vector2f point) {
        int x = (int) Math.floor((point.x - ship.getLocation().x) / cellSize + grid.length / 2f);
        int y = (int) Math.floor((point.y - ship.getLocation().y) / cellSize + grid[0].length / 2f);
        if (x < 0 || x >= grid.length || y < 0 || y >= grid[0].length) return null;
        return new int[]{x, y};
    }
}
