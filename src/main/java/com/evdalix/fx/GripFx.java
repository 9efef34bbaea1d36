/*
 * Plays server-side sound, particle and camera-shake cues for a grip effect that seizes entities
 * and slams them down. The phases are opening, arrival driven by progress, a cue per taken entity,
 * closing and straining scaled by the held count, a drive, a landing and a final crater. All
 * methods are static and stateless, so callers supply progress and counts. Each call emits at once
 * into the given ServerLevel, with sounds passed to GsFx.play as a string id, vanilla SoundEvent,
 * volume and pitch.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class GripFx {
	private GripFx() {
	}

	public static void opens(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:block.portal.trigger", SoundEvents.PORTAL_TRIGGER, 3.5f, .45f);
		GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 3f, .5f);
		GsFx.play(level, at, "minecraft:block.end_portal.spawn", SoundEvents.END_PORTAL_SPAWN, 2.5f, 1.3f);
		IronParticles.flatRing(level, at.x, at.y + .15, at.z);
		// The shake gets 26 as its second argument and reaches the effect radius.
		CameraShakeManager.addCameraShake(new CameraShakeData(level, 26, at, (float) radius));
		// 200 particles centred 30 blocks up, spread half the radius sideways and 18 vertically,
		// giving a tall column over the area.
		level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL), at.x,
				at.y + 30, at.z, 200, radius * .5, 18.0, radius * .5, .5);
	}

	/** Pitch rises with progress. */
	public static void arriving(ServerLevel level, Vec3 at, double radius, float progress) {
		// Over progress 0 to 1 the fill pitch climbs from .35 to .55, and the next call's pitch
		// from .4 to 1.3.
		GsFx.play(level, at, "minecraft:block.end_portal_frame.fill", SoundEvents.END_PORTAL_FRAME_FILL, 3f,
				.35f + progress * .2f);
		GsFx.play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 2f,
				.4f + progress * .9f);
		// 80 reverse-portal particles from 2 blocks up, spread 40% of the radius sideways.
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 2, at.z, 80, radius * .4, 6.0,
				radius * .4, .4);
	}

	public static void takes(ServerLevel level, Entity target) {
		// Uses the bounding-box centre, so the 60-particle cloud wraps the taken entity's body.
		Vec3 at = target.getBoundingBox().getCenter();
		GsFx.play(level, at, "minecraft:entity.enderman.teleport", SoundEvents.ENDERMAN_TELEPORT, 1.8f, .5f);
		level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL), at.x, at.y,
				at.z, 60, .6, .9, .6, .4);
	}

	/** Louder the more targets are held. */
	public static void closed(ServerLevel level, Vec3 at, int held) {
		GsFx.play(level, at, "minecraft:entity.warden.sonic_charge", SoundEvents.WARDEN_SONIC_CHARGE, 3.5f, .4f);
		// Volume grows by .2 per held target and caps at 4.5 once ten are held: three held gives
		// 3.1.
		GsFx.play(level, at, "minecraft:block.conduit.activate", SoundEvents.CONDUIT_ACTIVATE,
				2.5f + Math.min(2f, held * .2f), .35f);
	}

	/** Pitch rises with the number of held targets. */
	public static void straining(ServerLevel level, Vec3 at, double radius, int held) {
		// Pitch gains .03 per held target and stops at .65: five held gives .45, and twelve would
		// give .66 but is capped at .65. Both sounds share it.
		float pitch = .3f + Math.min(.35f, held * .03f);
		GsFx.play(level, at, "minecraft:block.portal.ambient", SoundEvents.PORTAL_AMBIENT, 3f, pitch);
		GsFx.play(level, at, "minecraft:entity.elder_guardian.ambient", SoundEvents.ELDER_GUARDIAN_AMBIENT, 1.6f,
				pitch);
	}

	public static void drives(ServerLevel level, Vec3 at, double radius, int held) {
		GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 4f, .5f);
		GsFx.play(level, at, "minecraft:entity.ender_dragon.flap", SoundEvents.ENDER_DRAGON_FLAP, 4f, .35f);
		// A short shake with 12 as its second argument, across the radius.
		CameraShakeManager.addCameraShake(new CameraShakeData(level, 12, at, (float) radius));
	}

	public static void lands(ServerLevel level, Vec3 at) {
		GsFx.play(level, at, "minecraft:entity.wither.break_block", SoundEvents.WITHER_BREAK_BLOCK, 3f, .45f);
		GsFx.play(level, at, "minecraft:entity.generic.big_fall", SoundEvents.GENERIC_BIG_FALL, 2.5f, .5f);
		// Zero speed keeps the explosion puffs in place, while the poof cloud spreads 1.6 across
		// and .2 high near the ground.
		level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + .3, at.z, 6, 1.2, 0.3, 1.2, 0.0);
		level.sendParticles(ParticleTypes.POOF, at.x, at.y + .2, at.z, 40, 1.6, 0.2, 1.6, 0.3);
	}

	public static void crater(ServerLevel level, Vec3 at, double radius, int slammed) {
		GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 5f, .3f);
		GsFx.play(level, at, "minecraft:block.deepslate.break", SoundEvents.DEEPSLATE_BREAK, 5f, .28f);
		GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 5f, .35f);
		// Reach is 1.6 times the radius, so radius 10 shakes out to 16, and 44 is the largest
		// second argument in this class.
		CameraShakeManager.addCameraShake(new CameraShakeData(level, 44, at,
				(float) radius * 1.6f));
		// A single sonic boom with no spread, one block above the centre.
		level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + 1, at.z, 1, 0, 0, 0, 0);
		// Three emitters scattered 35% of the radius sideways.
		level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 1, at.z, 3,
				radius * .35, 1.0, radius * .35, 0.0);
		// Count 0 makes the offsets a velocity: each puff shoots outward along its spoke
		int spokes = (int) Math.max(48, radius * 3);
		// At least 48 spokes, else three per block of radius, so radius 25 gives 75; each puff
		// starts two blocks out at .6 height and moves at speed 1.5.
		for (int i = 0; i < spokes; i++) {
			double a = Math.PI * 2 * i / spokes;
			level.sendParticles(ParticleTypes.POOF, at.x + Math.cos(a) * 2, at.y + .6,
					at.z + Math.sin(a) * 2, 0, Math.cos(a), .08, Math.sin(a), 1.5);
		}
		// 220 particles from 2 blocks up, flattened to 3 vertically and spread 40% of the radius
		// sideways.
		level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL), at.x,
				at.y + 2, at.z, 220, radius * .4, 3.0, radius * .4, .6);
		IronParticles.flatRing(level, at.x, at.y + .15, at.z);
	}
}
