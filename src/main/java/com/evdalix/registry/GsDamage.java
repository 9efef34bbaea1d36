/*
 * Holds resource keys for the mod's damage types, plus one factory per key that turns it into a
 * DamageSource for a given level and caster. Each factory routes through the private of, which
 * looks the key up in the level's damage-type registry at call time. Damage types live in a
 * data-driven registry, so each key here needs a matching damage type loaded with the world, or
 * the lookup throws.
 */
package com.evdalix.registry;

import com.evdalix.EvdaLix;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class GsDamage {

    /**
     * A key is only a name until of resolves it, so declaring one touches no registry.
     */
    public static final ResourceKey<DamageType> GRAND_SIGIL = key("grand_sigil");

    public static final ResourceKey<DamageType> SUNFALL = key("sunfall");

    public static final ResourceKey<DamageType> SKYBREAK = key("skybreak");

    public static final ResourceKey<DamageType> WORLD_TREE = key("world_tree");

    public static final ResourceKey<DamageType> HEAVEN_GATE = key("heaven_gate");

    public static final ResourceKey<DamageType> GAZE = key("gaze");

    public static final ResourceKey<DamageType> COLOSSEUM = key("colosseum");

    public static final ResourceKey<DamageType> VOIDGRIP = key("voidgrip");

    public static final ResourceKey<DamageType> RECKONING = key("reckoning");

    public static final ResourceKey<DamageType> BLACK_COFFIN = key("black_coffin");

    public static final ResourceKey<DamageType> THOUSAND_BLADES = key("thousand_blades");

    public static final ResourceKey<DamageType> PHOENIX = key("phoenix");

    public static final ResourceKey<DamageType> THUNDER_DRAGON = key("thunder_dragon");

    public static final ResourceKey<DamageType> FULL_BLOOM = key("full_bloom");

    public static final ResourceKey<DamageType> ICE_AGE = key("ice_age");

    public static final ResourceKey<DamageType> CRIMSON_THREADS = key("crimson_threads");

    public static final ResourceKey<DamageType> DIMENSION_CUT = key("dimension_cut");

    public static final ResourceKey<DamageType> STILLED_WORLD = key("stilled_world");

    public static final ResourceKey<DamageType> GLACIATION = key("glaciation");

    /**
     * Every key lives in the damage-type registry, and its id comes from EvdaLix.id.
     */
    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, EvdaLix.id(name));
    }

    /**
     * This returns the GRAND_SIGIL type; no separate column type exists.
     */
    public static DamageSource column(Level level, Entity caster) {
        return of(level, GRAND_SIGIL, caster);
    }

    public static DamageSource sunfall(Level level, Entity caster) {
        return of(level, SUNFALL, caster);
    }

    public static DamageSource skybreak(Level level, Entity caster) {
        return of(level, SKYBREAK, caster);
    }

    /**
     * Like every factory here, this only picks the key and leaves the lookup and the null handling
     * to of.
     */
    public static DamageSource worldTree(Level level, Entity caster) {
        return of(level, WORLD_TREE, caster);
    }

    public static DamageSource heavenGate(Level level, Entity caster) {
        return of(level, HEAVEN_GATE, caster);
    }

    public static DamageSource gaze(Level level, Entity caster) {
        return of(level, GAZE, caster);
    }

    public static DamageSource colosseum(Level level, Entity caster) {
        return of(level, COLOSSEUM, caster);
    }

    public static DamageSource voidgrip(Level level, Entity caster) {
        return of(level, VOIDGRIP, caster);
    }

    public static DamageSource reckoning(Level level, Entity caster) {
        return of(level, RECKONING, caster);
    }

    public static DamageSource blackCoffin(Level level, Entity caster) {
        return of(level, BLACK_COFFIN, caster);
    }

    public static DamageSource thousandBlades(Level level, Entity caster) {
        return of(level, THOUSAND_BLADES, caster);
    }

    public static DamageSource phoenix(Level level, Entity caster) {
        return of(level, PHOENIX, caster);
    }

    public static DamageSource thunderDragon(Level level, Entity caster) {
        return of(level, THUNDER_DRAGON, caster);
    }

    public static DamageSource fullBloom(Level level, Entity caster) {
        return of(level, FULL_BLOOM, caster);
    }

    public static DamageSource iceAge(Level level, Entity caster) {
        return of(level, ICE_AGE, caster);
    }

    public static DamageSource crimsonThreads(Level level, Entity caster) {
        return of(level, CRIMSON_THREADS, caster);
    }

    public static DamageSource dimensionCut(Level level, Entity caster) {
        return of(level, DIMENSION_CUT, caster);
    }

    public static DamageSource stilledWorld(Level level, Entity caster) {
        return of(level, STILLED_WORLD, caster);
    }

    /**
     * Like the others, this accepts a null caster and then yields a source with no attacker.
     */
    public static DamageSource glaciation(Level level, Entity caster) {
        return of(level, GLACIATION, caster);
    }

    /**
     * The holder is looked up on every call through the level's registry access, and never cached.
     * Both registryOrThrow and getHolderOrThrow throw when the registry or key is absent, so a
     * damage type missing from data fails here at hit time.
     */
    private static DamageSource of(Level level, ResourceKey<DamageType> key, Entity caster) {
        Holder<DamageType> type = level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(key);
        // With a caster, the two-argument constructor records it as both the direct and the
        // causing entity. A null caster yields a source with no entity at all.
        return caster == null ? new DamageSource(type) : new DamageSource(type, caster);
    }

    /**
     * All members are static, so the class has no instances.
     */
    private GsDamage() {}
}
