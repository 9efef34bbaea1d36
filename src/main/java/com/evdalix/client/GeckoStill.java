package com.evdalix.client;

import com.evdalix.EvdaLix;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds the Gecko animation clock of a mob the Stilled World holds, asked of GeckoLib by
 * reflection, since it is not on the build path.
 *
 * <p>GeckoLib is looked up once. When it is absent, or any call to it fails, this says so once in
 * the log and does nothing for the rest of the session: vanilla-animated mobs freeze anyway, since
 * their tick is skipped.
 */
public final class GeckoStill {

    private GeckoStill() {}

    private static final String GECKO = "software.bernie.geckolib.animatable.GeoAnimatable";

    private static Class<?> animatable;
    private static boolean looked;
    private static boolean broken;

    /** The speed each controller ran at before it was held, given back at the thaw. */
    private static final Map<Object, Double> SPEEDS = new WeakHashMap<>();

    /** Stops every animation controller of the mob where it stands. */
    public static void freeze(LivingEntity living) {
        for (Object controller : controllers(living)) {
            Object speed = call(controller, "getAnimationSpeed");
            if (speed instanceof Double d) SPEEDS.put(controller, d);
            call(controller, "setAnimationSpeed", 0.0);
        }
    }

    /** Lets the controllers run again at the speed they had. */
    public static void thaw(Entity entity) {
        for (Object controller : controllers(entity)) {
            Double speed = SPEEDS.remove(controller);
            call(controller, "setAnimationSpeed", speed == null ? 1.0 : speed);
        }
    }

    /** The mob's animation controllers, none when it is not a Gecko mob. */
    private static Iterable<?> controllers(Entity entity) {
        if (!look() || !animatable.isInstance(entity)) return java.util.List.of();
        Object cache = call(entity, "getAnimatableInstanceCache");
        // An entity's animations are kept under its id.
        Object manager = cache == null ? null : call(cache, "getManagerForId", (long) entity.getId());
        Object found = manager == null ? null : call(manager, "getAnimationControllers");
        return found instanceof Map<?, ?> map ? map.values() : java.util.List.of();
    }

    private static boolean look() {
        if (looked) return !broken;
        // Set before trying, so a failed lookup is never retried.
        looked = true;
        try {
            animatable = Class.forName(GECKO, false, GeckoStill.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            broken = true;
            EvdaLix.LOGGER.info("GeckoLib not found; the Stilled World leaves Gecko animations alone");
            return false;
        }
    }

    /** Calls the public method of that name and arity, or gives null when there is none. */
    private static Object call(Object target, String name, Object... args) {
        if (broken) return null;
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            return null;
        } catch (Throwable t) {
            // After a failed call every later one returns null, so the warning logs only once.
            broken = true;
            EvdaLix.LOGGER.warn("Cannot hold Gecko animations; the Stilled World leaves them alone for this session", t);
            return null;
        }
    }
}
