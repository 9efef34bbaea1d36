package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Effects for the lava caldera. Cinematic order:
 * <ol>
 *   <li>{@link #opens} — the pit tears open: an explosion, a deepslate break, a lava pop, a burst of large
 *       smoke and a camera shake.</li>
 *   <li>{@link #rumbles} — throughout the hold: a ring of smoke around the rim plus a low lava and nether
 *       rumble.</li>
 *   <li>{@link #closes} — the slam: a lava hiss, a basalt break and a cloud of dust as the lid returns.</li>
 * </ol>
 */
public final class CalderaFx {
    /**
     * Static helpers only; never instantiated.
     */
    private CalderaFx() {
    }

    /** When the lid opens: a deep "ground breaking" hit and the furnace erupting. */
    public static void opens(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 4.0f, 0.30f);
        GsFx.play(level, at, "minecraft:block.deepslate.break", SoundEvents.DEEPSLATE_BREAK, 4.0f, 0.35f);
        GsFx.play(level, at, "minecraft:block.lava.pop", SoundEvents.LAVA_POP, 3.0f, 0.40f);

        // The shake is sized by the pit radius, cast down to float, so a wider caldera gets a
        // wider shake.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 50, at, (float) radius));
        // Billowing smoke from under the rim as the pit tears open.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 1.0, at.z, 140, radius * 0.4, 2.0, radius * 0.4, 0.10);
    }

    /** During the hold: a ring of smoke around the rim and a sustained furnace hiss. */
    public static void rumbles(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.lava.ambient", SoundEvents.LAVA_AMBIENT, 2.4f, 0.50f);
        GsFx.play(level, at, "minecraft:ambient.nether_wastes.mood", SoundEvents.AMBIENT_NETHER_WASTES_MOOD.value(), 1.6f, 0.60f);

        // Smoke rolling out over the rim so the pit visibly smolders.
        int points = (int) Math.max(20, radius);
        // At least 20 points even for a small pit. Above that, one point per whole block of
        // radius: radius 12.5 gives 20, radius 35.9 gives 35. A radius of zero stacks all 20 on
        // the centre.
        for (int i = 0; i < points; i++) {
            // Even spacing around the full circle, starting on the +x side.
            double a = (Math.PI * 2 * i) / points;
            level.sendParticles(ParticleTypes.SMOKE,
                    at.x + Math.cos(a) * radius, at.y + 0.4, at.z + Math.sin(a) * radius,
                    1, 0.2, 0.10, 0.2, 0.01);
        }
    }

    /** On lid CLOSE: the slam-back + a final cough of dust. */
    public static void closes(ServerLevel level, Vec3 at, double radius) {
        GsFx.play(level, at, "minecraft:block.lava.extinguish", SoundEvents.LAVA_EXTINGUISH, 3.5f, 0.40f);
        GsFx.play(level, at, "minecraft:block.basalt.break", SoundEvents.BASALT_BREAK, 3.0f, 0.50f);
        // The spread is slightly wider than the opening smoke: 0.45 of the radius against 0.4.
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 1.0, at.z, 120, radius * 0.45, 1.5, radius * 0.45, 0.05);
    }
}
