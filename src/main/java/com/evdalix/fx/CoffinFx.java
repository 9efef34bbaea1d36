package com.evdalix.fx;

import io.redspace.ironsspellbooks.api.util.CameraShakeData;
import io.redspace.ironsspellbooks.api.util.CameraShakeManager;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Effects for the stone coffin cinematic. Every method runs on the server and sends sounds and
 * particles to clients around {@code at}.
 */
public final class CoffinFx {
    /**
     * Static helpers only; never instantiated.
     */
    private CoffinFx() {
    }

    /** Closing: the prison ignites — a sonic boom, portal walls snapping to and a camera shake sized to the arena. */
    public static void closes(ServerLevel level, Vec3 at, double half) {
        GsFx.play(level, at, "minecraft:block.portal.trigger", SoundEvents.PORTAL_TRIGGER, 4.0f, 0.35f);
        GsFx.play(level, at, "minecraft:entity.wither.spawn", SoundEvents.WITHER_SPAWN, 2.6f, 0.45f);
        GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 3.0f, 0.40f);
        GsFx.play(level, at, "minecraft:entity.warden.sonic_boom", SoundEvents.WARDEN_SONIC_BOOM, 3.0f, 0.50f);

        // One sonic boom with no spread, raised to 0.6 of the half-extent: half 10 puts it 6
        // blocks up.
        level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y + half * 0.6, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        square(level, at, half, 0.8);   // the prison walls snapping to
        // Shake size is eight times the half-extent, so half 10 gives 80. Breaking uses the same
        // scale; lidded uses six times.
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 40, at, (float) (half * 8.0)));
    }

    /**
     * Rising: stone walls grow off the floor around the square — resonance hums and portal grit swell as
     * they climb. {@code t} 0..1 = how high the walls are.
     */
    public static void rising(ServerLevel level, Vec3 at, double half, float t) {
        GsFx.play(level, at, "minecraft:block.piston.extend", SoundEvents.PISTON_EXTEND, 2.6f, 0.32f + t * 0.20f);
        GsFx.play(level, at, "minecraft:block.stone.place", SoundEvents.STONE_PLACE, 3.0f, 0.30f + t * 0.25f);
        GsFx.play(level, at, "minecraft:block.portal.ambient", SoundEvents.PORTAL_AMBIENT, 1.6f, 0.40f + t * 0.5f);

        // portal grit along the walls, more as they climb
        int n = 6 + Mth.floor(t * 10.0f);
        // The count climbs with wall height: t 0 gives 6, t 0.5 gives 11, t 1 gives 16.
        for (int i = 0; i < n; i++) {
            double a = level.random.nextDouble() * Math.PI * 2.0;   // random angle, clamped onto the square
            // Stretching by 1.6 and then clamping to 1.02 half always pins at least one
            // coordinate. The larger of |cos| and |sin| is at least 0.707, and 0.707 × 1.6 exceeds
            // 1.02. Every particle therefore lands on the square's outline, just outside the
            // walls.
            double x = at.x + Mth.clamp((float) (Math.cos(a) * half * 1.6), (float) (-half * 1.02), (float) (half * 1.02));
            double z = at.z + Mth.clamp((float) (Math.sin(a) * half * 1.6), (float) (-half * 1.02), (float) (half * 1.02));
            // With a count of zero, the spread values become a motion vector scaled by the speed.
            // Each particle therefore rises straight up at 0.6 to 1.4 instead of scattering.
            level.sendParticles(ParticleTypes.PORTAL, x, at.y + 0.2, z, 0, 0.0, 0.6 + level.random.nextDouble() * 0.8, 0.0, 1.0);
        }
    }

    /** Walls are up — the lid drops. */
    public static void lidded(ServerLevel level, Vec3 at, double half) {
        GsFx.play(level, at, "minecraft:block.anvil.land", SoundEvents.ANVIL_LAND, 3.2f, 0.30f);
        GsFx.play(level, at, "minecraft:block.enchantment_table.use", SoundEvents.ENCHANTMENT_TABLE_USE, 2.4f, 0.40f);
        GsFx.play(level, at, "minecraft:entity.ender_dragon.growl", SoundEvents.ENDER_DRAGON_GROWL, 2.2f, 0.35f);
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 20, at, (float) (half * 6.0)));
    }

    /**
     * Driven: stone stabs, a wither shot on every third {@code index}, portal sparks. Pitch falls as
     * {@code index} approaches 24.
     */
    public static void driven(ServerLevel level, Vec3 at, double half, int index) {
        // Float division keeps depth fractional. Index 0 gives a crit value of 1.25 and index 24
        // gives 0.70. Nothing caps index, so the values keep falling past 24.
        float depth = index / 24.0f;
        GsFx.play(level, at, "minecraft:entity.player.attack.crit", SoundEvents.PLAYER_ATTACK_CRIT, 1.6f, 1.25f - depth * 0.55f);
        GsFx.play(level, at, "minecraft:block.stone.break", SoundEvents.STONE_BREAK, 2.2f, 0.55f - depth * 0.15f);
        // Also true for index 0, so the first stab already carries the wither shot.
        if (index % 3 == 0) {
            GsFx.play(level, at, "minecraft:entity.wither.shoot", SoundEvents.WITHER_SHOOT, 1.4f, 0.50f - depth * 0.15f);
        }
        level.sendParticles(ParticleTypes.PORTAL, at.x, at.y + half * 0.9, at.z, 14, half * 0.4, half * 0.5, half * 0.4, 0.7);
    }

    /**
     * Breaking: the centerpiece — the whole box bursts. Explosion and stone give-way, a flash, a smoke
     * shell, a portal burst, a wide portal ring and a camera shake.
     * {@code half} = half-extent of the arena (horizontal).
     */
    public static void breaks(ServerLevel level, Vec3 at, double half) {
        // the implosion crescendo
        GsFx.play(level, at, "minecraft:entity.generic.explode", SoundEvents.GENERIC_EXPLODE, 6.0f, 0.32f);
        GsFx.play(level, at, "minecraft:block.end_portal_frame.fill", SoundEvents.END_PORTAL_FRAME_FILL, 4.0f, 0.40f);
        GsFx.play(level, at, "minecraft:entity.wither.break_block", SoundEvents.WITHER_BREAK_BLOCK, 3.4f, 0.35f); // heavy stone give-way
        GsFx.play(level, at, "minecraft:block.beacon.deactivate", SoundEvents.BEACON_DEACTIVATE, 3.0f, 0.60f);

        // every wall lets go at once: flash, smoke and a portal burst
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + half, at.z, 3, 0.5, 1.0, 0.5, 0.0);
        // The smoke starts near the floor, while the flash and portal burst sit a full half-extent
        // up.
        level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.5, at.z, 50, half * 0.7, half * 0.6, half * 0.7, 0.06);
        level.sendParticles(ParticleTypes.PORTAL, at.x, at.y + half, at.z, 80, half * 0.6, half * 0.9, half * 0.6, 1.1);

        // A lift of 0.25 is not above the 0.5 cutoff in square, so this ring gets speed 0, unlike
        // the closing walls at 0.8.
        square(level, at, half * 1.6, 0.25);   // a wider ring thrown out by the burst
        CameraShakeManager.addCameraShake(new CameraShakeData(level, 36, at, (float) (half * 8.0)));
    }

    /** Portal particles tracing the four sides of the square on the floor; {@code lift} is their vertical spread. */
    private static void square(ServerLevel level, Vec3 at, double half, double lift) {
        // The floor of 4 keeps perSide - 1 from ever being zero in the spacing below. Examples:
        // half 1 gives 4, half 5 gives 11, and anything from about 18.2 up is held at 40.
        int perSide = Mth.clamp((int) (half * 2.2), 4, 40);
        for (int side = 0; side < 4; side++) {
            for (int i = 0; i < perSide; i++) {
                // Runs from -half at the first i to +half at the last. Both ends sit on a corner,
                // so each corner gets a particle from two sides.
                double t = -half + (2.0 * half) * i / (perSide - 1.0);
                double x = switch (side) {
                    case 0 -> at.x + t;          // north wall
                    case 1 -> at.x + t;          // south wall
                    case 2 -> at.x - half;       // west wall
                    default -> at.x + half;      // east wall
                };
                double z = switch (side) {
                    case 0 -> at.z - half;
                    case 1 -> at.z + half;
                    default -> at.z + t;
                };
                // Only lifts above 0.5 give the particles speed 0.6; lower lifts leave them at 0.
                level.sendParticles(ParticleTypes.PORTAL, x, at.y + 0.15, z, 1, 0.0, lift, 0.0, lift > 0.5 ? 0.6 : 0.0);
            }
        }
    }
}
