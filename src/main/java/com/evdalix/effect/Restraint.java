package com.evdalix.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The hold, in physics rather than in effects: horizontal and upward velocity
 * are cancelled in one place. Fall speed is left alone, so a held entity
 * still drops to the ground.
 */
final class Restraint {

    private Restraint() {}

    /**
     * Hold an entity still: stop its motion, jumping, sprinting and pathing,
     * without turning off its AI.
     */
    static void pin(final LivingEntity target) {
        // Downward y is kept. For example, (0.3, 0.42, -0.1) becomes (0, 0, 0), and (0.2, -0.5, 0)
        // becomes (0, -0.5, 0).
        final Vec3 motion = target.getDeltaMovement();
        // Only write the velocity when it is not already held.
        if (motion.x != 0.0 || motion.z != 0.0 || motion.y > 0.0)
            target.setDeltaMovement(0.0, Math.min(motion.y, 0.0), 0.0);
        target.setJumping(false);
        target.setSprinting(false);
        // The navigator steers by setting velocity itself every tick, so it has
        // to be stopped as well.
        if (target instanceof final Mob mob) mob.getNavigation().stop();
    }
}
