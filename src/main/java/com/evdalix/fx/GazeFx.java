/*
 * Plays server-side sound, particle and camera-shake cues for a gaze effect: a burst when it
 * opens, a tearing phase driven by progress, a recurring watching ring at the radius, reactions on
 * single entities, and a closing collapse. Methods are static and hold no state, and each call
 * emits at once into the given ServerLevel. Sounds go through GsFx.play as a string id with a
 * vanilla SoundEvent, volume and pitch. Which methods run, and in what order, is left to callers.
 */
package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class GazeFx {
	private GazeFx() {
	}

	/**
	 * Sound ids for the burst and vacuum cues, each always paired with the sculk catalyst bloom
	 * event where it is played.
	 */
	private static final String BURST = "irons_spellbooks:cast.void_tentacles.start";
	private static final String VACUUM = "irons_spellbooks:entity.void_tentacles.retreat";

	public static void opens(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:entity.warden.emerge", SoundEvents.WARDEN_EMERGE, 4f, .4f);
		GsFx.play(level, at, "minecraft:block.portal.trigger", SoundEvents.PORTAL_TRIGGER, 3f, .5f);
		GsFx.play(level, at, "minecraft:entity.elder_guardian.curse", SoundEvents.ELDER_GUARDIAN_CURSE, 2.5f, .6f);
		GsFx.play(level, at, BURST, SoundEvents.SCULK_CATALYST_BLOOM, 3f, .7f);
		// The shake gets 40 as its second argument, against 30 in the gate opening, and reaches
		// the effect radius.
		CameraShakeManager.addCameraShake(new CameraShakeData(level, 40, at, (float) radius));
		// 120 particles centred 12 blocks up, spread 40% of the radius sideways and 8 vertically:
		// radius 20 spreads 8 blocks each way.
		level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL), at.x,
				at.y + 12, at.z, 120, radius * .4, 8.0, radius * .4, .6);
	}

	/** Pitch rises with progress. */
	public static void tearing(ServerLevel level, Vec3 at, float progress) {
		// Heartbeat pitch climbs from .5 to .8 over progress 0 to 1, and the shriek on the next
		// call from .4 to .8.
		GsFx.play(level, at, "minecraft:entity.warden.heartbeat", SoundEvents.WARDEN_HEARTBEAT, 3f,
				.5f + progress * .3f);
		GsFx.play(level, at, "minecraft:block.sculk_shrieker.shriek", SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.6f,
				.4f + progress * .4f);
	}

	public static void watching(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:entity.warden.heartbeat", SoundEvents.WARDEN_HEARTBEAT, 2.6f, .6f);
		GsFx.play(level, at, "minecraft:entity.warden.listening", SoundEvents.WARDEN_LISTENING, 2.2f, .7f);
		// At least 40 points, else two per block of radius: radius 15 gives 40 and radius 30 gives
		// 60.
		int points = (int) Math.max(40, radius * 2);
		for (int i = 0; i < points; i++) {
			double a = Math.PI * 2 * i / points;
			level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL),
					at.x + Math.cos(a) * radius, at.y + .5, at.z + Math.sin(a) * radius,
					1, .1, .4, .1, .04);
		}
		// The flat ring is drawn at the centre on every call, alongside the particle circle at the
		// radius.
		IronParticles.flatRing(level, at.x, at.y + .15, at.z);
	}

	public static void caught(ServerLevel level, Entity target) {
		// Uses the bounding-box centre, so the first cloud rises .6 and the souls .9 above
		// mid-body.
		Vec3 at = target.getBoundingBox().getCenter();
		GsFx.play(level, at, "minecraft:entity.warden.sonic_charge", SoundEvents.WARDEN_SONIC_CHARGE, 1.6f, 1.3f);
		level.sendParticles(IronParticles.or("irons_spellbooks:trial_omen", ParticleTypes.PORTAL), at.x,
				at.y + .6, at.z, 24, .8, .9, .8, .12);
		level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y + .9, at.z, 6, .4, .5, .4, .02);
	}

	public static void stares(ServerLevel level, Entity target) {
		// A lighter version of the caught burst, with 8 particles and 2 souls and no sound, for
		// repeated use on a target.
		Vec3 at = target.getBoundingBox().getCenter();
		level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL), at.x, at.y,
				at.z, 8, .4, .6, .4, .15);
		level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y + 1.0, at.z, 2, .3, .3, .3, .02);
	}

	public static void blinks(ServerLevel level, Vec3 at) {
		GsFx.play(level, at, "minecraft:entity.warden.heartbeat", SoundEvents.WARDEN_HEARTBEAT, 2.2f, .8f);
	}

	public static void noticed(ServerLevel level, Entity caster) {
		// Centred on the caster rather than on a target.
		Vec3 at = caster.getBoundingBox().getCenter();
		GsFx.play(level, at, "minecraft:entity.warden.nearby_closest", SoundEvents.WARDEN_NEARBY_CLOSEST, 2f, .6f);
		level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y + 1.2, at.z, 20, .4, .5, .4, .05);
	}

	public static void releases(ServerLevel level, Entity target) {
		// Uses the feet position, not the box centre, so the soul cloud and the ring are lifted
		// one block to reach body height.
		Vec3 at = target.position();
		GsFx.play(level, at, VACUUM, SoundEvents.SCULK_CATALYST_BLOOM, 1.4f, 1.2f);
		level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y + 1, at.z, 18, .5, .8, .5, .06);
		// Twenty pops spaced 18 degrees apart on a circle of 1.2 blocks.
		for (int i = 0; i < 20; i++) {
			double a = Math.PI * 2 * i / 20.0;
			level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, at.x + Math.cos(a) * 1.2,
					at.y + 1.0, at.z + Math.sin(a) * 1.2, 1, .1, .3, .1, .06);
		}
	}

	public static void closes(ServerLevel level, Vec3 at, double radius) {
		GsFx.play(level, at, "minecraft:entity.warden.dig", SoundEvents.WARDEN_DIG, 3.5f, .5f);
		GsFx.play(level, at, "minecraft:block.sculk_shrieker.shriek", SoundEvents.SCULK_SHRIEKER_SHRIEK, 2f, .3f);
		GsFx.play(level, at, VACUUM, SoundEvents.SCULK_CATALYST_BLOOM, 2.5f, .7f);
		// Smaller than the opening cloud: 90 particles from 10 up, spread 35% of the radius
		// sideways and 6 vertically.
		level.sendParticles(IronParticles.or("irons_spellbooks:unstable_ender", ParticleTypes.PORTAL), at.x,
				at.y + 10, at.z, 90, radius * .35, 6.0, radius * .35, .4);
	}
}
