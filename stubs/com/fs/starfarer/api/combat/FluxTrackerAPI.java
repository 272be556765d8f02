/*
 * Stand-in for the game's flux tracker: current and hard flux of a ship, capped at the ship's
 * max flux. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class FluxTrackerAPI {

    private final ShipAPI ship;
    private float currFlux, hardFlux;

    public FluxTrackerAPI(ShipAPI ship) {
        this.ship = ship;
    }

    public float getCurrFlux() { return currFlux; }
    public float getHardFlux() { return hardFlux; }

    public float getFluxLevel() {
        float max = ship.getMaxFlux();
        return max > 0f ? currFlux / max : 0f;
    }

    public void setCurrFlux(float flux) {
        currFlux = Math.max(0f, Math.min(ship.getMaxFlux(), flux));
        hardFlux = Math.min(hardFlux, currFlux);
    }

    public void increaseFlux(float amount, boolean hard) {
        float before = currFlux;
        setCurrFlux(currFlux + amount);
        if (hard) hardFlux += currFlux - before;
    }

    /** Soft flux goes first, then hard flux. */
    public void decreaseFlux(float amount) {
        setCurrFlux(currFlux - amount);
    }
}
