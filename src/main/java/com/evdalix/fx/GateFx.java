/*
 * Plays server-side sound, particle and camera-shake cues for a gate effect at a point, in phases:
 * opening, unfolding with a progress value, a recurring choir ring, a burst on one mended entity,
 * and closing. Every method is static and stateless, emits at once into the ServerLevel it is
 * given, and hands each sound to GsFx.play as a string id paired with a vanilla SoundEvent, then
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

public final class GateFx {
	/**
	 * Not meant to be instantiated, since every member is static.
	 */
	private GateFx() {
	}

	public static void opens(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:block.beacon.activate", SoundEvents.BEACON_ACTIVATE, 4f, .7f);
		GsFx.play(level, at, "minecraft:block.conduit.activate", SoundEvents.CONDUIT_ACTIVATE, 3.5f, .9f);
		GsFx.play(level, at, "minecraft:block.end_portal.spawn", SoundEvents.WITHER_SPAWN, 2.5f, 1.4f);
		IronParticles.flatRing(level, at.x, at.y + .15, at.z);
		// The shake gets 30 as its second argument and the effect radius, narrowed to float, as
		// its reach.
		CameraShakeManager.addCameraShake(new CameraShakeData(level, 30, at, (float) radius));
	}

	/** Pitch rises with progress. */
	public static void unfolding(ServerLevel level, Vec3 at, float progress) {
		// Pitch goes from .9 at progress 0 to 1.8 at 1 here, and from .8 to 1.6 on the next call,
		// so progress .5 gives 1.35 and 1.2.
		GsFx.play(level, at, "minecraft:block.amethyst_block.chime", SoundEvents.AMETHYST_BLOCK_CHIME, 2f,
				.9f + progress * .9f);
		GsFx.play(level, at, "minecraft:block.beacon.power_select", SoundEvents.BEACON_POWER_SELECT, 1.4f,
				.8f + progress * .8f);
	}

	public static void choir(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 2.6f, .8f);
		GsFx.play(level, at, "minecraft:block.beacon.ambient", SoundEvents.BEACON_AMBIENT, 1.8f, 1.2f);
		GsFx.play(level, at, "minecraft:block.conduit.ambient", SoundEvents.CONDUIT_AMBIENT, 1.4f, 1f);
		// At least 48 points, else three per block of radius, truncated: radius 10 gives 48 and
		// radius 20.5 gives 61.
		int points = (int) Math.max(48, radius * 3);
		for (int i = 0; i < points; i++) {
			// Equal angular steps space the points evenly on a circle of the given radius, .3
			// above the centre.
			double a = Math.PI * 2 * i / points;
			level.sendParticles(IronParticles.or("irons_spellbooks:cleanse", ParticleTypes.END_ROD),
					at.x + Math.cos(a) * radius, at.y + .3, at.z + Math.sin(a) * radius,
					1, .1, .3, .1, .02);
		}
		IronParticles.flatRing(level, at.x, at.y + .15, at.z);
	}

	public static void mended(ServerLevel level, Entity target) {
		// Uses the bounding-box centre, so the puff sits mid-body rather than at the feet.
		Vec3 at = target.getBoundingBox().getCenter();
		level.sendParticles(IronParticles.or("irons_spellbooks:cleanse", ParticleTypes.END_ROD), at.x, at.y, at.z,
				6, .3, .4, .3, .02);
	}

	public static void closes(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 3.5f, .8f);
		GsFx.play(level, at, "minecraft:block.conduit.deactivate", SoundEvents.CONDUIT_ACTIVATE, 2.5f, .7f);
		// Sparkles fall from above, spread uniformly over the disc
		for (int i = 0; i < 60; i++) {
			double a = level.random.nextDouble() * Math.PI * 2;
			// The square root of a uniform draw keeps density even over the area, because a ring's
			// area grows with its radius; a draw of .25 lands halfway out.
			double rr = Math.sqrt(level.random.nextDouble()) * radius;
			// Each sparkle starts between 8 and 28 blocks above the centre.
			level.sendParticles(IronParticles.or("irons_spellbooks:falling_sparkle", ParticleTypes.END_ROD),
					at.x + Math.cos(a) * rr, at.y + 8 + level.random.nextDouble() * 20,
					at.z + Math.sin(a) * rr, 1, .2, .2, .2, .01);
		}
	}
}
