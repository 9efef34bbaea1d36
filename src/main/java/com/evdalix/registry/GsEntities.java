/*
 * Registers the mod's spell entity types in the evdalix namespace through one deferred register.
 * Every type uses the MISC category, is fire immune, and has a square hitbox, a client tracking
 * range in chunks and an update interval in ticks. The holders only resolve after register has
 * attached the deferred register to the mod event bus and registration has run; reading one
 * earlier throws. In every entry, the name passed to build matches the register id.
 */
package com.evdalix.registry;

import com.evdalix.entity.ArenaEntity;
import com.evdalix.entity.ArsenalEntity;
import com.evdalix.entity.BladeEntity;
import com.evdalix.entity.BloomEntity;
import com.evdalix.entity.BoltEntity;
import com.evdalix.entity.CalderaEntity;
import com.evdalix.entity.CleaveEntity;
import com.evdalix.entity.CoffinEntity;
import com.evdalix.entity.GateEntity;
import com.evdalix.entity.GazeEntity;
import com.evdalix.entity.GlacierEntity;
import com.evdalix.entity.GripEntity;
import com.evdalix.entity.IceAgeEntity;
import com.evdalix.entity.PhoenixEntity;
import com.evdalix.entity.ReckoningEntity;
import com.evdalix.entity.SigilEntity;
import com.evdalix.entity.StillnessEntity;
import com.evdalix.entity.SunEntity;
import com.evdalix.entity.ThreadsEntity;
import com.evdalix.entity.ThunderDragonEntity;
import com.evdalix.entity.TreeEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GsEntities {

    /**
     * Ids registered here become evdalix:<name>, with the namespace written out as a literal.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "evdalix");

    /**
     * An 8 by 8 block box, tracked 12 chunks or 192 blocks out, with position synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SigilEntity>> SIGIL =
            ENTITIES.register("sigil",
                    () -> EntityType.Builder.<SigilEntity>of(SigilEntity::new, MobCategory.MISC)
                            .sized(8.0f, 8.0f)
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(1)
                            .build("sigil"));

    /**
     * Clients within 24 chunks, or 384 blocks, receive this entity, and it syncs every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SunEntity>> SUN =
            ENTITIES.register("sun",
                    () -> EntityType.Builder.<SunEntity>of(SunEntity::new, MobCategory.MISC)
                            .sized(4.0f, 4.0f)
                            .fireImmune()
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .build("sun"));

    /**
     * Same size, range and interval as the sun.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BoltEntity>> BOLT =
            ENTITIES.register("bolt",
                    () -> EntityType.Builder.<BoltEntity>of(BoltEntity::new, MobCategory.MISC)
                            .sized(4.0f, 4.0f)
                            .fireImmune()
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .build("bolt"));

    /**
     * A 6-block box tracked 20 chunks, or 320 blocks, out.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TreeEntity>> TREE =
            ENTITIES.register("tree",
                    () -> EntityType.Builder.<TreeEntity>of(TreeEntity::new, MobCategory.MISC)
                            .sized(6.0f, 6.0f)
                            .fireImmune()
                            .clientTrackingRange(20)
                            .updateInterval(1)
                            .build("tree"));

    /**
     * Same 24-chunk range as the sun, on a 6-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GateEntity>> GATE =
            ENTITIES.register("gate",
                    () -> EntityType.Builder.<GateEntity>of(GateEntity::new, MobCategory.MISC)
                            .sized(6.0f, 6.0f)
                            .fireImmune()
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .build("gate"));

    /**
     * Shares the widest tracking range here with reckoning: 32 chunks, or 512 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GazeEntity>> GAZE =
            ENTITIES.register("gaze",
                    () -> EntityType.Builder.<GazeEntity>of(GazeEntity::new, MobCategory.MISC)
                            .sized(6.0f, 6.0f)
                            .fireImmune()
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .build("gaze"));

    /**
     * An 8-block box like the sigil, tracked 28 chunks, or 448 blocks, out.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArenaEntity>> ARENA =
            ENTITIES.register("arena",
                    () -> EntityType.Builder.<ArenaEntity>of(ArenaEntity::new, MobCategory.MISC)
                            .sized(8.0f, 8.0f)
                            .fireImmune()
                            .clientTrackingRange(28)
                            .updateInterval(1)
                            .build("arena"));

    /**
     * Same 28-chunk range as the arena, on a 6-block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GripEntity>> GRIP =
            ENTITIES.register("grip",
                    () -> EntityType.Builder.<GripEntity>of(GripEntity::new, MobCategory.MISC)
                            .sized(6.0f, 6.0f)
                            .fireImmune()
                            .clientTrackingRange(28)
                            .updateInterval(1)
                            .build("grip"));

    /**
     * The shortest range here is 8 chunks, or 128 blocks, and position updates go out every second
     * tick rather than every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CalderaEntity>> CALDERA =
            ENTITIES.register("caldera",
                    () -> EntityType.Builder.<CalderaEntity>of(CalderaEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(8)
                            .updateInterval(2)
                            .build("caldera"));

    /**
     * A small 2-block box with the widest range, 32 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ReckoningEntity>> RECKONING =
            ENTITIES.register("reckoning",
                    () -> EntityType.Builder.<ReckoningEntity>of(ReckoningEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .build("reckoning"));

    /**
     * A 4-block box tracked 24 chunks out and synced each tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CoffinEntity>> COFFIN =
            ENTITIES.register("coffin",
                    () -> EntityType.Builder.<CoffinEntity>of(CoffinEntity::new, MobCategory.MISC)
                            .sized(4.0f, 4.0f)
                            .fireImmune()
                            .clientTrackingRange(24)
                            .updateInterval(1)
                            .build("coffin"));

    /**
     * Tracked 16 chunks, or 256 blocks, out.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArsenalEntity>> ARSENAL =
            ENTITIES.register("arsenal",
                    () -> EntityType.Builder.<ArsenalEntity>of(ArsenalEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("arsenal"));

    /**
     * The smallest box, half a block on each side, tracked 12 chunks out and synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BladeEntity>> BLADE =
            ENTITIES.register("blade",
                    () -> EntityType.Builder.<BladeEntity>of(BladeEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .fireImmune()
                            .clientTrackingRange(12)
                            .updateInterval(1)
                            .build("blade"));

    /**
     * Updates every 2 ticks, like the caldera, within 16 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhoenixEntity>> PHOENIX =
            ENTITIES.register("phoenix",
                    () -> EntityType.Builder.<PhoenixEntity>of(PhoenixEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(2)
                            .build("phoenix"));

    /**
     * Same box and range as the phoenix, but synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThunderDragonEntity>> THUNDER_DRAGON =
            ENTITIES.register("thunder_dragon",
                    () -> EntityType.Builder.<ThunderDragonEntity>of(ThunderDragonEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build("thunder_dragon"));

    /**
     * A 10-tick interval sends position updates twice a second at the standard 20 ticks per
     * second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BloomEntity>> FULL_BLOOM =
            ENTITIES.register("full_bloom",
                    () -> EntityType.Builder.<BloomEntity>of(BloomEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(10)
                            .build("full_bloom"));

    /**
     * The same 10-tick interval, with a wider 20-chunk range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IceAgeEntity>> ICE_AGE =
            ENTITIES.register("ice_age",
                    () -> EntityType.Builder.<IceAgeEntity>of(IceAgeEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(20)
                            .updateInterval(10)
                            .build("ice_age"));

    /**
     * A 10-tick interval within 16 chunks, matching full_bloom.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThreadsEntity>> CRIMSON_THREADS =
            ENTITIES.register("crimson_threads",
                    () -> EntityType.Builder.<ThreadsEntity>of(ThreadsEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(10)
                            .build("crimson_threads"));

    /**
     * A 10-tick interval with a 20-chunk range, like ice_age.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CleaveEntity>> DIMENSION_CUT =
            ENTITIES.register("dimension_cut",
                    () -> EntityType.Builder.<CleaveEntity>of(CleaveEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(20)
                            .updateInterval(10)
                            .build("dimension_cut"));

    /**
     * Updates every 5 ticks, four times a second, within 16 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StillnessEntity>> STILLED_WORLD =
            ENTITIES.register("stilled_world",
                    () -> EntityType.Builder.<StillnessEntity>of(StillnessEntity::new, MobCategory.MISC)
                            .sized(2.0f, 2.0f)
                            .fireImmune()
                            .clientTrackingRange(16)
                            .updateInterval(5)
                            .build("stilled_world"));

    /**
     * The glacier stands still; its fall is worked out from its synced phase. It is drawn out to
     * 320 blocks, so it is tracked 20 chunks out.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GlacierEntity>> GLACIER =
            ENTITIES.register("glacier",
                    () -> EntityType.Builder.<GlacierEntity>of(GlacierEntity::new, MobCategory.MISC)
                            .sized(8.0f, 8.0f)
                            .fireImmune()
                            .clientTrackingRange(20)
                            .updateInterval(10)
                            .build("glacier"));

    /**
     * Must be called with the mod event bus; without it, none of the holders above ever bind.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }

    private GsEntities() {}
}
