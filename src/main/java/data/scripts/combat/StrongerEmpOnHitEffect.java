/*
 * Handles a projectile hit. Against non-fighter ships it strips a share of armor around a hull
 * impact, flags the ship through FluxReductionPlugin, and fires an EMP arc on hull hits or pierced
 * shield hits. Fighters and missiles instead take a flat energy hit, and missiles also get the
 * arc. Arc colors come from the projectile or missile spec, and an impact sound plays for every
 * target.
 */
package data.scripts.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.plugin.FluxReductionPlugin;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class StrongerEmpOnHitEffect implements OnHitEffectPlugin {

	/**
	 * Flat energy damage dealt to fighters and missiles, independent of the projectile's own
	 * damage amount.
	 */
	private static final float ANTI_FIGHTER_DAMAGE = 500f;
	/**
	 * Fraction of projectile damage removed from armor on a hull hit: 1000 damage gives 100 armor,
	 * which dealArmorDamage spreads over nearby cells.
	 */
	private static final float ARMOR_DAMAGE_PERCENT = 0.1f;
	/**
	 * Fraction of projectile damage the EMP arc deals as damage; the arc's EMP is the projectile's
	 * EMP amount unchanged.
	 */
	private static final float EMP_DAMAGE_MULT = 0.5f;
	private static final String IMPACT_SOUND_ID = "hit_glancing_energy";
	private static final Color DEFAULT_FRINGE = new Color(100, 165, 255, 255);
	private static final Color DEFAULT_CORE = Color.WHITE;

	@Override
	public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {

		if (target instanceof ShipAPI ship) {
			if (!ship.isFighter()) {

				if (!shieldHit) {
					float armorDamage = projectile.getDamageAmount() * ARMOR_DAMAGE_PERCENT;
					if (armorDamage > 0f) {
						dealArmorDamage(projectile, ship, point, armorDamage);
					}
				}

				FluxReductionPlugin.markFluxHit(ship);

				// The dynamic stat serves as the chance that a shield hit still arcs: at 0.25
				// about a quarter of shield hits do, and at 1 or more every one does.
				float piercedMult = ship.getMutableStats().getDynamic().getValue("shield_pierced_mult");
				boolean pierced = shieldHit && Math.random() < piercedMult;

				if (!shieldHit || pierced) {
					float empAmount = projectile.getEmpAmount();
					float empDamage = projectile.getDamageAmount() * EMP_DAMAGE_MULT;
					Color fringeColor = getFringeColor(projectile);
					Color coreColor = getCoreColor(projectile);

					// The arc starts and ends on the hit target, passes through shields, and has a
					// very large maximum range.
					engine.spawnEmpArcPierceShields(
							projectile.getSource(),
							point,
							target,
							target,
							projectile.getDamageType(),
							empDamage,
							empAmount,
							100000f,
							"mote_attractor_impact_emp_arc",
							20f,
							fringeColor,
							coreColor
					);
				}

			} else {

				// Fighters get no armor stripping and no arc, only the flat energy damage with no
				// EMP, without bypassing shields and without soft flux.
				engine.applyDamage(
						projectile,
						ship,
						point,
						ANTI_FIGHTER_DAMAGE,
						DamageType.ENERGY,
						0f,
						false,
						false,
						projectile.getSource(),
						true
				);

			}
		} else if (target instanceof MissileAPI) {
			// Missiles take the flat damage and then the same arc as a ship hull hit, with no
			// shield check.
			engine.applyDamage(
					projectile,
					target,
					point,
					ANTI_FIGHTER_DAMAGE,
					DamageType.ENERGY,
					0f,
					false,
					false,
					projectile.getSource(),
					true
			);

			float empAmount = projectile.getEmpAmount();
			float empDamage = projectile.getDamageAmount() * EMP_DAMAGE_MULT;
			Color fringeColor = getFringeColor(projectile);
			Color coreColor = getCoreColor(projectile);

			engine.spawnEmpArcPierceShields(
					projectile.getSource(),
					point,
					target,
					target,
					projectile.getDamageType(),
					empDamage,
					empAmount,
					100000f,
					"mote_attractor_impact_emp_arc",
					20f,
					fringeColor,
					coreColor
			);

		}

		// Plays on every hit, whatever the target type.
		Global.getSoundPlayer().playSound(IMPACT_SOUND_ID, 1f, 1f, point, new Vector2f());
	}

	/**
	 * Removes damage from 21 armor cells around the hit, weighted so a fully in-grid pattern sums
	 * to exactly damage: 9 inner cells at 2/30 give 18/30 and 12 outer cells at 1/30 give 12/30.
	 * With damage 100, an inner cell loses up to 6.67 and an outer one up to 3.33, never more than
	 * it holds. Off-grid cells are skipped, so near an edge less than damage is removed.
	 */
	private void dealArmorDamage(DamagingProjectileAPI projectile, ShipAPI ship, Vector2f point, float damage) {
		CombatEngineAPI combatEngine = Global.getCombatEngine();
		ArmorGridAPI armorGrid = ship.getArmorGrid();

		int[] cellAtLocation = armorGrid.getCellAtLocation(point);
		// A point that maps to no armor cell strips nothing.
		if (cellAtLocation == null) return;

		int gridWidth = armorGrid.getGrid().length;
		int gridHeight = armorGrid.getGrid()[0].length;

		float totalRemoved = 0f;

		// 5x5 area around the hit cell without its corners; the inner 3x3 takes a double share
		for (int i = -2; i <= 2; i++) {
			for (int j = -2; j <= 2; j++) {
				if ((i == 2 || i == -2) && (j == 2 || j == -2)) continue;

				int cellX = cellAtLocation[0] + i;
				int cellY = cellAtLocation[1] + j;
				if (cellX < 0 || cellX >= gridWidth || cellY < 0 || cellY >= gridHeight) continue;

				float weight;
				if (i >= -1 && i <= 1 && j >= -1 && j <= 1) {
					weight = 2f / 30f;
				} else {
					weight = 1f / 30f;
				}

				float armorValue = armorGrid.getArmorValue(cellX, cellY);
				float removed = Math.min(damage * weight, armorValue);
				if (removed <= 0f) continue;

				ship.getArmorGrid().setArmorValue(cellX, cellY, Math.max(0f, armorValue - removed));
				totalRemoved += removed;
			}
		}

		// Floating text and the grid sync happen only if some armor actually changed; the sync
		// makes the ship reflect the edited cell values.
		if (totalRemoved > 0f) {
			if (Misc.shouldShowDamageFloaty(projectile.getSource(), ship)) {
				combatEngine.addFloatingDamageText(point, totalRemoved, Misc.FLOATY_ARMOR_DAMAGE_COLOR, ship, projectile.getSource());
			}
			ship.syncWithArmorGridState();
		}
	}

	/**
	 * Missiles always get a white fringe. Other projectiles use their spec's fringe color, falling
	 * back to pale blue when the spec or the color is null.
	 */
	private Color getFringeColor(DamagingProjectileAPI projectile) {
		if (projectile instanceof MissileAPI) {
			return Color.WHITE;
		}

		ProjectileSpecAPI projectileSpec = projectile.getProjectileSpec();
		if (projectileSpec != null) {
			Color fringeColor = projectileSpec.getFringeColor();
			if (fringeColor != null) {
				return fringeColor;
			}
		}
		return DEFAULT_FRINGE;
	}

	/**
	 * Missiles use their spec's explosion color as the core and other projectiles use their spec's
	 * core color; either falls back to white when null.
	 */
	private Color getCoreColor(DamagingProjectileAPI projectile) {
		if (projectile instanceof MissileAPI missile) {
			MissileSpecAPI spec = missile.getSpec();
			if (spec != null) {
				Color explosionColor = spec.getExplosionColor();
				if (explosionColor != null) {
					return explosionColor;
				}
			}
			return DEFAULT_CORE;
		}

		ProjectileSpecAPI projectileSpec = projectile.getProjectileSpec();
		if (projectileSpec != null) {
			Color coreColor = projectileSpec.getCoreColor();
			if (coreColor != null) {
				return coreColor;
			}
		}
		return DEFAULT_CORE;
	}
}
