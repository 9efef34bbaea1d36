package com.evdalix.fx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Lookup for Iron's Spellbooks' own particle types. A missing or non-simple id
 * simply resolves to null; results are cached per id.
 */
public final class IronParticles {
    private IronParticles() {}

    // common one-shot billboards (any may be absent — callers must null-check)
    public static final String FIREFLY = "irons_spellbooks:firefly";
    public static final String WISP = "irons_spellbooks:wisp";
    public static final String CLEANSE = "irons_spellbooks:cleanse";
    public static final String FALLING_SPARKLE = "irons_spellbooks:falling_sparkle";
    public static final String ACID = "irons_spellbooks:acid";
    public static final String SNOWFLAKE = "irons_spellbooks:snowflake";
    public static final String SNOW_DUST = "irons_spellbooks:snow_dust";
    public static final String FOG = "irons_spellbooks:fog";
    public static final String BLOOD = "irons_spellbooks:blood";
    public static final String BLOOD_GROUND = "irons_spellbooks:blood_ground";
    public static final String UNSTABLE_ENDER = "irons_spellbooks:unstable_ender";
    public static final String TRIAL_OMEN = "irons_spellbooks:trial_omen";
    /** Iron's own flat-ring smoke puff. */
    public static final String RING_SMOKE = "irons_spellbooks:ring_smoke";

    private static final Map<String, ParticleOptions> CACHE = new HashMap<>();

    /** The Iron's particle for this id, or null if absent / not a simple particle. */
    public static ParticleOptions of(String id) {
        // containsKey is used instead of a null check on get because a miss is cached as null. get
        // alone could not tell a cached miss from an id never looked up.
        if (CACHE.containsKey(id)) {
            return CACHE.get(id);
        }
        // The registry lookup gives null for unknown ids. parse throws for malformed ones.
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.parse(id));
        // Only a SimpleParticleType is its own ParticleOptions. Types that need extra data also
        // resolve to null.
        ParticleOptions resolved = type instanceof SimpleParticleType simple ? simple : null;
        // Misses are stored too, so a type registered after the first lookup stays null.
        CACHE.put(id, resolved);
        return resolved;
    }

    /** The Iron's particle for this id, or the fallback if absent. */
    public static ParticleOptions or(String id, ParticleOptions fallback) {
        ParticleOptions found = of(id);
        // The fallback may itself be null, and then so is the result.
        return found != null ? found : fallback;
    }

    /** Iron's flat-ring puff, or null if unavailable. */
    public static ParticleOptions ringSmoke() {
        return of(RING_SMOKE);
    }

    /**
     * Sends a single flat-ring puff at (x, y, z). With a count of 0 the offsets
     * act as a direction, here straight up, scaled by the speed argument.
     * Does nothing if the ring particle is unavailable.
     */
    public static void flatRing(ServerLevel level, double x, double y, double z) {
        ParticleOptions ring = ringSmoke();
        if (ring != null) {
            // Speed 0.001 keeps the puff nearly in place.
            level.sendParticles(ring, x, y, z, 0, 0.0, 1.0, 0.0, 0.001);
        }
    }
}
