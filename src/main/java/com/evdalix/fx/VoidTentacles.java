package com.evdalix.fx;

import com.evdalix.EvdaLix;

import java.lang.reflect.Constructor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns Iron's Spells' {@code VoidTentacle} entity through reflection, so the
 * mod is only needed when it is present; when it is missing, nothing is
 * spawned and a warning is logged instead of crashing.
 */
public final class VoidTentacles {

    /** Iron's sound id for the tentacle cast. */
    public static final String CAST = "irons_spellbooks:cast.void_tentacles.start";

    /** Iron's sound id for the tentacles' ambient noise. */
    public static final String AMBIENT = "irons_spellbooks:entity.void_tentacles.ambient";

    /** Iron's sound id for the tentacles retreating. */
    public static final String RETREAT = "irons_spellbooks:entity.void_tentacles.retreat";

    private static final String CLASS =
            "io.redspace.ironsspellbooks.entity.spells.void_tentacle.VoidTentacle";

    private static @Nullable Constructor<?> factory;
    private static boolean looked;
    private static boolean broken;

    private VoidTentacles() {}

    /** Whether Iron's tentacle class and its constructor could be found. */
    public static boolean available() {
        return factory() != null;
    }

    /**
     * Raise one at {@code at}, bearing {@code magicDamage}. Returns whether it
     * was added to the level; never throws.
     */
    public static boolean spawn(ServerLevel level, Vec3 at, LivingEntity owner, float magicDamage) {
        Constructor<?> c = factory();
        if (c == null) return false;
        try {
            // Arguments must follow the order of the getConstructor signature: Level,
            // LivingEntity, float; magicDamage is boxed and reflection unboxes it.
            Object o = c.newInstance(level, owner, magicDamage);
            if (!(o instanceof Entity e)) return false;
            // Yaw is random in [0, 360), pitch is level, set before the entity joins the level.
            e.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0f);
            return level.addFreshEntity(e);
        } catch (Throwable t) {
            // The warning is logged once per session, but every later call still tries newInstance
            // and returns false on failure.
            if (!broken) {
                broken = true;
                EvdaLix.LOGGER.warn(
                        "Could not raise an Iron's tentacle; The Gaze will do without them for this session", t);
            }
            return false;
        }
    }

    /** Looks the constructor up once and caches the result, including a miss. */
    private static @Nullable Constructor<?> factory() {
        // The flag is set before the lookup, so a failed lookup is never retried and its warning
        // is logged only once.
        if (looked) return factory;
        looked = true;
        try {
            // Catching Throwable also covers linkage errors raised when Iron's classes are absent
            // or changed.
            factory = Class.forName(CLASS)
                    .getConstructor(Level.class, LivingEntity.class, float.class);
        } catch (Throwable t) {
            EvdaLix.LOGGER.warn(
                    "Iron's VoidTentacle is not where it used to be; The Gaze will run without tentacles: {}",
                    t.toString());
            factory = null;
        }
        return factory;
    }
}
