/*
 * Stand-in for the game's ship stats: the stats that the scripts modify, each a MutableStat whose
 * base the game's part may set (1 unless set), plus the dynamic stats. Not the game's code.
 */
package com.fs.starfarer.api.combat;

public class MutableShipStatsAPI {

    private final CombatEntityAPI entity;
    private final MutableStat maxSpeed = new MutableStat(1f);
    private final MutableStat acceleration = new MutableStat(1f);
    private final MutableStat deceleration = new MutableStat(1f);
    private final MutableStat turnAcceleration = new MutableStat(1f);
    private final MutableStat maxTurnRate = new MutableStat(1f);
    private final MutableStat timeMult = new MutableStat(1f);
    private final MutableStat fluxCapacity = new MutableStat(1f);
    private final MutableStat fluxDissipation = new MutableStat(1f);
    private final MutableStat armorDamageTakenMult = new MutableStat(1f);
    private final MutableStat hullDamageTakenMult = new MutableStat(1f);
    private final MutableStat shieldDamageTakenMult = new MutableStat(1f);
    /**
     * Range and weapon damage bonuses are MutableStats with base 1 here. The game instead hands
     * out StatBonus objects, which hold only modifiers and are applied to a value passed in.
     */
    private final MutableStat ballisticWeaponRangeBonus = new MutableStat(1f);
    private final MutableStat energyWeaponRangeBonus = new MutableStat(1f);
    private final MutableStat energyWeaponDamageMult = new MutableStat(1f);
    private final MutableStat missileWeaponDamageMult = new MutableStat(1f);
    private final DynamicStatsAPI dynamic = new DynamicStatsAPI();

    public MutableShipStatsAPI(CombatEntityAPI entity) {
        this.entity = entity;
    }

    public CombatEntityAPI getEntity() { return entity; }
    public MutableStat getMaxSpeed() { return maxSpeed; }
    public MutableStat getAcceleration() { return acceleration; }
    public MutableStat getDeceleration() { return deceleration; }
    public MutableStat getTurnAcceleration() { return turnAcceleration; }
    public MutableStat getMaxTurnRate() { return maxTurnRate; }
    public MutableStat getTimeMult() { return timeMult; }
    public MutableStat getFluxCapacity() { return fluxCapacity; }
    public MutableStat getFluxDissipation() { return fluxDissipation; }
    public MutableStat getArmorDamageTakenMult() { return armorDamageTakenMult; }
    public MutableStat getHullDamageTakenMult() { return hullDamageTakenMult; }
    public MutableStat getShieldDamageTakenMult() { return shieldDamageTakenMult; }
    public MutableStat getBallisticWeaponRangeBonus() { return ballisticWeaponRangeBonus; }
    public MutableStat getEnergyWeaponRangeBonus() { return energyWeaponRangeBonus; }
    public MutableStat getEnergyWeaponDamageMult() { return energyWeaponDamageMult; }
    public MutableStat getMissileWeaponDamageMult() { return missileWeaponDamageMult; }
    public DynamicStatsAPI getDynamic() { return dynamic; }
}
