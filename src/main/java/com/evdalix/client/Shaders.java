package com.evdalix.client;

import com.evdalix.EvdaLix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Whether a shader pack is in use, asked of Iris or OptiFine by reflection.
 *
 * <p>The providers are looked up once. The answer is cached for half a second. If asking ever
 * fails, the lookups are dropped and the answer is "no pack" for the rest of the session.
 */
public final class Shaders {

    private Shaders() {}

    // The current Iris API package first, then the older one.
    private static final String[] IRIS = { "net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi" };
    private static final String OPTIFINE = "net.optifine.shaders.Shaders";

    private static Object irisApi;
    private static Method irisInUse;
    private static Field optifineLoaded;
    private static boolean looked;

    /** How long an answer is trusted before it is asked again. */
    private static final long FRESH = 500_000_000L;       // 500 ms, in nanos
    private static boolean cached, asked;
    private static long askedAt;

    /**
     * Called per frame, but a provider is asked at most about twice a second.
     */
    public static boolean packInUse() {
        long now = System.nanoTime();
        // Comparing a difference of nanoTime values stays correct even if the counter wraps.
        if (asked && now - askedAt < FRESH) return cached;
        asked = true;
        askedAt = now;
        cached = ask();
        return cached;
    }

    private static boolean ask() {
        if (!looked) look();
        try {
            // A null or non-Boolean result counts as no pack.
            if (irisInUse != null) return Boolean.TRUE.equals(irisInUse.invoke(irisApi));
            if (optifineLoaded != null) return optifineLoaded.getBoolean(null);
            // Neither provider is present.
            return false;
        } catch (Throwable t) {
            // With every handle dropped and the lookup already marked done, later calls return
            // false without asking again.
            irisInUse = null; irisApi = null; optifineLoaded = null;
            EvdaLix.LOGGER.warn("Could not ask whether a shader pack is loaded; assuming not, for the rest of the session", t);
            return false;
        }
    }

    private static synchronized void look() {
        if (looked) return;
        looked = true;
        for (String name : IRIS) {
            try {
                // Loading without initialising keeps the provider's static setup from running just
                // to be found.
                Class<?> api = Class.forName(name, false, Shaders.class.getClassLoader());
                Object instance = api.getMethod("getInstance").invoke(null);
                if (instance == null) continue;
                irisApi = instance;
                irisInUse = api.getMethod("isShaderPackInUse");
                EvdaLix.LOGGER.info("Iris found ({}); the screen pass will stand down while a pack is loaded", name);
                // Once Iris is found, OptiFine is not looked up.
                return;
            } catch (Throwable ignored) {
                // Not this variant; try the next one.
            }
        }
        try {
            Class<?> o = Class.forName(OPTIFINE, false, Shaders.class.getClassLoader());
            optifineLoaded = o.getField("shaderPackLoaded");
            EvdaLix.LOGGER.info("OptiFine found; the screen pass will stand down while a pack is loaded");
        } catch (Throwable ignored) {
            // No OptiFine either.
        }
    }
}
