package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.GlacierParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.GlacierFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Glaciation: an ice field that looms high overhead, falls, lands with a ring of force that throws
 * the living outward, freezes the ground and holds hostile bodies trapped, then shatters, paying out
 * the damage stored in the held bodies, and thaws the ground back.
 */
public class GlacierEntity extends Entity {

    /** Height of the glacier's body above its foot. */
    public static final float PEAK = 42.0f;
    /** Reference keel depth a serac's break depth is scaled by. */
    public static final float KEEL = 14.0f;
    /** Ratio of the glacier's mass to its radius. */
    public static final float SPAN = 1.05f;
    public static final int   SERACS = 260;
    /** Height the glacier hangs at when it starts to loom. */
    public static final float ALTITUDE = 170.0f;

    /** Phase one: the three-second gathering, hanging high and sinking slightly. */
    public static final int STAGE_LOOM = 0;
    /** Phase two: the one-and-a-half-second fall, altitude a function of time. */
    public static final int STAGE_FALL = 1;
    /** Phase three: the held trap; blindness and slow, absorption accrues. */
    public static final int STAGE_SETTLE = 2;
    /** Phase four: the shatter; the stored damage paid out first, then the ice thaws back out. */
    public static final int STAGE_SHATTER = 3;

    /**
     * Ticks per phase at 20 per second: 3 s, 1.5 s, 5 s and 5 s.
     */
    public static final int LOOM_TICKS = 60;
    public static final int FALL_TICKS = 30;
    public static final int SETTLE_TICKS = 100;
    public static final int SHATTER_TICKS = 100;

    // ---- tuning -------------------------------------------------------------------------------
    /** Multiplier on the damage a held body absorbed, paid back at the shatter. */
    private static final float        RETURN        = 1.35f;
    /** Multiplier on the power for the landing ring's damage. */
    private static final float        SHARD         = 1.5f;
    /** Ticks for the freeze front to reach its full extent. */
    private static final int          SPREAD_TICKS  = 24;
    /** Ceiling on the number of surface columns frozen per tick. */
    private static final int          SPREAD_BUDGET = 160;
    /** Ceiling on the number of rubble positions checked for breaking per tick. */
    private static final int          CRUSH_BUDGET  = 200;
    /** Radius of the landing ring as a multiple of the mass. */
    private static final float        BLAST         = 1.7f;
    /** How deep, in blocks, a full-keel serac breaks the floor when it falls. */
    private static final int          BREAK_HEIGHT  = 4;
    /** Most blocks one glacier freezes. */
    private static final int          MAX_FROZEN    = 3500;
    /** How far above and below the foot a column's surface is searched for. */
    private static final int          SURFACE_UP    = 5;
    private static final int          SURFACE_DOWN  = 12;

    // ---- synced to the client -----------------------------------------------------------------
    private static final EntityDataAccessor<Integer> DATA_STAGE     = SynchedEntityData.defineId(GlacierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE = SynchedEntityData.defineId(GlacierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float>   DATA_RADIUS    = SynchedEntityData.defineId(GlacierEntity.class, EntityDataSerializers.FLOAT);

    /** Sealed entity to the damage it absorbed while held. */
    private final Map<UUID, Float> stored = new HashMap<>();
    /** This glacier's seracs, laid out once. */
    @Nullable private List<IceField.Serac> seracs;
    /** Column offsets from the centre, nearest first, for the freeze front. */
    @Nullable private List<BlockPos> columns;
    /** Index of the next surface column to freeze. */
    private int froze;
    /** The positions under the seracs slated for breaking. */
    @Nullable private List<BlockPos> rubble;
    /** Index of the next rubble position to break. */
    private int cleared;
    /** Ground overwritten, for return when the glacier thaws. */
    private final Map<BlockPos, BlockState> thawed = new LinkedHashMap<>();

    /**
     * Kept as a UUID and looked up on each use; null once the caster is gone or unloaded.
     */
    @Nullable private UUID caster;
    private float power = 20.0f;
    /**
     * Not saved, so a reloaded glacier enters presence again on its first tick.
     */
    private boolean counted;
    /** Ticks spent in the current phase; corrected from the synced count on the client. */
    private int stageAge;
    /** Bodies sealed so far, for the advancement. */
    private int sealedCount;

    /** Count of standing glaciers. */
    private static int standing;

    public GlacierEntity(EntityType<? extends GlacierEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public GlacierEntity(Level level, Vec3 pos, LivingEntity owner, float power, float radius) {
        this(GsEntities.GLACIER.get(), level);
        setPos(pos.x, pos.y, pos.z);
        this.caster = owner.getUUID();
        this.power  = power;
        this.entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_LOOM);
        builder.define(DATA_STAGE_AGE, 0);
        builder.define(DATA_RADIUS, 32.0f);
    }

    /* ---- state, read by the client from the synced fields ------------------------------------ */

    public int  stage()    { return this.entityData.get(DATA_STAGE); }
    public int  stageAge() { return stageAge; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // A stage change snaps the local counter to the synced age, so the progress curves restart
        // with the phase.
        if (level().isClientSide && (DATA_STAGE.equals(accessor)
                || DATA_STAGE_AGE.equals(accessor) && entityData.get(DATA_STAGE_AGE) == 0)) {
            stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    /** Whether any glacier is standing. */
    public static boolean anyStanding() { return standing > 0; }

    /** Radius of the glacier. */
    public float radius() { return this.entityData.get(DATA_RADIUS); }
    /**
     * The default radius of 32 gives a mass of 33.6.
     */
    public float mass()   { return radius() * SPAN; }

    /* ---- descent ------------------------------------------------------------------------------- */

    /**
     * Height above the foot: hanging high while it looms, dropping during the fall, zero once it
     * has landed.
     */
    public float altitude(float partialTicks) {
        float age = stageAge() + partialTicks;
        return switch (stage()) {
            case STAGE_LOOM -> {
                // hangs high, sinking slightly while it gathers
                float t = Mth.clamp(age / LOOM_TICKS, 0.0f, 1.0f);
                yield ALTITUDE - 6 * t;
            }
            case STAGE_FALL -> {
                // accelerates down from where the loom left it to the ground
                float t = Mth.clamp(age / FALL_TICKS, 0.0f, 1.0f);
                // 164 is where the loom leaves it (170 - 6). The drop is quadratic in time, so at
                // half the fall it is still at 164 * 0.75 = 123.
                yield 164 * (1 - t*t);
            }
            default -> 0.0f; // landed
        };
    }

    /** The fall's progress, zero the instant it is released and one from the instant it lands. */
    public float falling(float partialTicks) {
        if (stage() == STAGE_FALL) {
            return Mth.clamp((stageAge() + partialTicks) / FALL_TICKS, 0.0f, 1.0f);
        }
        return stage() > STAGE_FALL ? 1.0f : 0.0f;
    }

    /** How far into its hold the glacier sits, one throughout the rest of the cycle once there. */
    public float sitting(float partialTicks) {
        if (stage() < STAGE_SETTLE) return 0.0f;
        if (stage() > STAGE_SETTLE) return 1.0f;
        return Mth.clamp((stageAge() + partialTicks) / SETTLE_TICKS, 0.0f, 1.0f);
    }

    /** How far the break has come along. */
    public float breaking(float partialTicks) {
        if (stage() != STAGE_SHATTER) return 0.0f;
        return Mth.clamp((stageAge() + partialTicks) / SHATTER_TICKS, 0.0f, 1.0f);
    }

    /** Smoothstep. */
    private static float ease(float t) { return t * t * (3.0f - 2.0f * t); }

    /* ---- lifetime: phases advance off stageAge ------------------------------------------------ */

    @Override
    public void tick() {
        long watchdogStarted = GsWatchdog.start();
        try {
            tickWithin();
        } finally {
            GsWatchdog.end("GlacierEntity.tick", watchdogStarted);
        }
    }

    private void tickWithin() {
        super.tick();

        if (!this.counted) {
            this.counted = true;
            synchronized (GlacierEntity.class) {
                standing++;
            }
            GsPresence.enter(5);
        }

        if (level().isClientSide) {
            stageAge++;
            int checked = this.entityData.get(DATA_STAGE_AGE);
            // The client counts ticks on its own for smooth curves and snaps to the synced age
            // only when it drifts by more than two ticks.
            if (Math.abs(checked - stageAge) > 2) stageAge = checked;

            if (FMLEnvironment.dist.isClient()) GlacierParticles.ambient(this);
            return;
        }

        stageAge++;
        // The server pushes its age every tick; clients correct against it.
        this.entityData.set(DATA_STAGE_AGE, stageAge);

        ServerLevel server = (ServerLevel) level();
        // Any stage past settle, including an unknown value from a save, runs the shatter.
        switch (stage()) {
            case STAGE_LOOM   -> tickLoom(server);
            case STAGE_FALL   -> tickFall(server);
            case STAGE_SETTLE -> tickSettle(server);
            default           -> tickShatter(server);
        }
    }

    /** The gathering: looming effects, then the fall. */
    private void tickLoom(ServerLevel level) {
        if (stageAge % 5 == 0) {
            GlacierFx.looming(level, position(), mass(), stageAge / (float) LOOM_TICKS);
        }
        if (stageAge >= LOOM_TICKS) advance(STAGE_FALL);
    }

    /** The fall, a second and a half: falling effects, then the landing. */
    private void tickFall(ServerLevel level) {
        if (stageAge % 6 == 0) {
            float near = stageAge / (float) FALL_TICKS;
            GlacierFx.falling(level, position(), mass(), near);
        }
        if (stageAge >= FALL_TICKS) {
            land(level);
            // land() runs before the stage changes, so it happens exactly once.
            advance(STAGE_SETTLE);
        }
    }

    /** The hold: the crush, the freeze, the trap, and the groan. */
    private void tickSettle(ServerLevel level) {
        // Order matters. Breaking the rubble first lets the freeze's surface search land on the
        // floor the seracs have already cut. hold() runs every tick so its 12-tick effects never
        // lapse while the hold lasts.
        crush(level);
        freeze(level);
        hold(level);

        if (stageAge % 20 == 0) GlacierFx.groaning(level, position(), radius());
        if (stageAge >= SETTLE_TICKS) advance(STAGE_SHATTER);
    }

    /** The break: pays out the stored damage, then thaws back out. */
    private void tickShatter(ServerLevel level) {
        // Runs only on the first shatter tick: advance() sets the age to 0 and tickWithin() raises
        // it to 1 before dispatching here. The thaw starts on that same tick.
        if (stageAge == 1) release(level);
        thaw(level);
        if (stageAge >= SHATTER_TICKS) discard();
    }

    private void advance(int next) {
        this.entityData.set(DATA_STAGE, next);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    /**
     * The landing, once: hostile bodies in the ring between the mass and {@link #BLAST} times it are
     * hurt and thrown outward and up, less so farther out. Outward is planar, away from the
     * glacier's column, random for a body standing right on it.
     */
    private void land(ServerLevel level) {
        Entity by     = caster(level);
        float  scale  = GsConfig.COMMON.damageMultiplier.get().floatValue();
        float  r      = mass();
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, reach(), l -> hostile(l, by))) {
            double dx = living.getX() - getX();
            double dz = living.getZ() - getZ();
            double dist = Math.sqrt(dx*dx + dz*dz);

            // only the ring outside the mass; bodies under the mass are held instead
            if (dist <= r || dist > r * BLAST) continue;

            // Clears the hurt cooldown so the hit lands even on a body just damaged.
            living.invulnerableTime = 0;
            living.hurt(GsDamage.glaciation(level, by), power * SHARD * scale);

            // Falloff is 1 at the mass's edge and 0 at the ring's edge. With mass 33.6 and a body
            // at 45.36, this gives 1 - 11.76 / 23.52 = 0.5: a push of 0.55 outward and 0.375 up.
            double falloff = 1.0 - (dist - r) / (r * (BLAST - 1.0f));
            // Guards against dividing by a near-zero distance by picking a random planar
            // direction.
            Vec3 outward = dist < 0.05
                    ? new Vec3(random.nextDouble() - 0.5, 0.0, random.nextDouble() - 0.5).normalize()
                    : new Vec3(dx / dist, 0.0, dz / dist);
            living.setDeltaMovement(living.getDeltaMovement()
                    .add(outward.scale(1.1 * falloff))
                    .add(0.0, 0.75 * falloff, 0.0));
            // Marks the motion change to be sent to the client.
            living.hurtMarked = true;
        }
        GlacierFx.lands(level, position(), mass());
    }

    /** Break the blocks under the seracs, a budgeted batch per tick; these are never restored. */
    private void crush(ServerLevel level) {
        if (!GsConfig.COMMON.glaciationBreaksBlocks.get()) return;

        List<BlockPos> fallen = rubble(level);
        int left = CRUSH_BUDGET;
        // cleared persists across ticks, so each tick picks up the batch where the last one
        // stopped, at most 200 positions.
        while (cleared < fallen.size() && left-- > 0) {
            BlockPos at = fallen.get(cleared++);
            // Flag 2 sends the change to clients without neighbour updates.
            if (breakable(level, at)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** The positions under the seracs to break, built once. */
    private List<BlockPos> rubble(ServerLevel level) {
        if (rubble != null) return rubble;

        // The set merges overlapping serac footprints while keeping order: serac by serac, from
        // the foot layer downward.
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        int foot = Mth.floor(getY());
        for (IceField.Serac serac : seracs(level)) {
            int lateral = Math.max(1, Mth.ceil(serac.radius() * 0.8f));
            // A keel of 14 breaks 4 layers, a keel of 7 breaks 2, and any keel still breaks at
            // least 1.
            int vertical = Math.max(1, Mth.ceil(BREAK_HEIGHT * serac.keel() / KEEL));
            int x0 = Mth.floor(getX() + serac.x());
            int z0 = Mth.floor(getZ() + serac.z());
            for (int y = 0; y < vertical; y++)
                for (int dx = -lateral; dx <= lateral; dx++)
                    for (int dz = -lateral; dz <= lateral; dz++)
                        if (dx*dx + dz*dz <= lateral*lateral) unique.add(new BlockPos(x0 + dx, foot - y, z0 + dz));
        }
        rubble = new ArrayList<>(unique);
        return rubble;
    }

    /** Not air or fluid, no block entity, and not unbreakable. */
    private static boolean breakable(ServerLevel level, BlockPos at) {
        BlockState state = level.getBlockState(at);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        if (state.hasBlockEntity()) return false;
        // A negative destroy speed marks an unbreakable block.
        return state.getDestroySpeed(level, at) >= 0.0f;
    }

    private List<IceField.Serac> seracs(ServerLevel level) {
        if (seracs == null) seracs = IceField.layout(getId(), mass());
        return seracs;
    }

    /** Freeze surface columns, nearest first, out to where the freeze front has spread this tick. */
    private void freeze(ServerLevel level) {
        if (!GsConfig.COMMON.glaciationFreezesGround.get()) return;

        List<BlockPos> map = columns(level);
        float progress = Mth.clamp(stageAge / (float) SPREAD_TICKS, 0.0f, 1.0f);
        // The front grows with the square root of progress, so it moves fast early: at tick 6 of
        // 24 it already covers half of 1.7 times the mass.
        float reach = Mth.sqrt(progress) * mass() * BLAST;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int used = SPREAD_BUDGET;
        // Stops when every column is done, when 3500 blocks are recorded, or after 160 columns
        // this tick.
        while (froze < map.size()
                && thawed.size() < MAX_FROZEN
                && used-- > 0) {
            BlockPos rel = map.get(froze);
            float distance = Mth.sqrt(rel.getX() * rel.getX() + rel.getZ() * rel.getZ());
            // Columns are sorted nearest first, so the first one beyond the front ends the pass.
            // froze is not advanced here, so that column is tried again next tick.
            if (distance > reach) break;
            froze++;
            // froze moves past a column before the frost test, so a column that fails the test is
            // never tried again.
            if (!rimed(rel, distance, reach)) continue;

            ice(level, cursor, rel);
        }
    }

    /**
     * Whether a column gets frost: dense at the centre, thinning outward, picked by a hash of the
     * column so the edge is ragged rather than a ring.
     */
    private static boolean rimed(BlockPos rel, float distance, float reach) {
        // A column is tested on the tick the front first reaches it, so its distance is compared
        // with that tick's reach rather than the full extent. The chance runs from 1 at the centre
        // to 0.38 at the front. The max(1, ...) keeps a reach below one block from dividing by
        // less than one.
        float normalized = Mth.clamp(distance / Math.max(1f, reach), 0f, 1f);
        float possibility = 1f - 0.62f * normalized;
        // The int multiplications wrap on overflow. Only the column's x and z feed the hash, so a
        // column always gets the same answer.
        int h = rel.getX() * 374761393 + rel.getZ() * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h >>> 8) & 255) < possibility * 255f;
    }

    private void ice(ServerLevel level, BlockPos.MutableBlockPos cursor, BlockPos rel) {
        int x = Mth.floor(getX()) + rel.getX();
        int z = Mth.floor(getZ()) + rel.getZ();
        int baseY = Mth.floor(getY());
        // Scans from 5 above the foot down to 12 below. The first non-air block found is the
        // surface, and only that block is ever replaced.
        for (int y = baseY + SURFACE_UP; y >= baseY - SURFACE_DOWN; y--) {
            cursor.set(x, y, z);
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) continue;

            // An unfreezable surface, such as a plant or a block entity, leaves the whole column
            // unfrozen rather than freezing what lies beneath.
            if (!freezable(level, cursor, state)) return;

            BlockPos out = cursor.immutable();
            // putIfAbsent keeps the first recorded state, so a position frozen twice still thaws
            // back to the ground it had before the glacier.
            thawed.putIfAbsent(out, state);
            level.setBlock(out, grain(out), 2);
            return;
        }
    }

    private List<BlockPos> columns(ServerLevel level) {
        if (columns != null) return columns;
        // With mass 33.6 this is ceil(57.12) = 58, a disc of roughly 10,500 columns, far more than
        // the 3500 cap.
        int r = Mth.ceil(mass() * BLAST);
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                if (dx*dx + dz*dz <= r*r) out.add(new BlockPos(dx, 0, dz));
        out.sort(Comparator.comparingInt(p -> p.getX() * p.getX() + p.getZ() * p.getZ()));
        columns = out;
        return out;
    }

    /** Seven in twelve packed ice, four blue, one snow, by a hash of the position. */
    private static BlockState grain(BlockPos p) {
        // floorMod keeps the bucket in 0..11 for negative coordinates.
        int h = Math.floorMod(p.getX() * 31 + p.getZ() * 17 + p.getY() * 11
                + (p.getX() >> 2) * 7 + (p.getZ() >> 2) * 13, 12);
        if (h < 7) return Blocks.PACKED_ICE.defaultBlockState();
        return h < 11 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.SNOW_BLOCK.defaultBlockState();
    }

    private static boolean freezable(ServerLevel level, BlockPos at, BlockState state) {
        if (state.hasBlockEntity()) return false;

        // Any state holding fluid is frozen over, waterlogged blocks included, before the
        // unbreakable check applies.
        if (!state.getFluidState().isEmpty()) return true;
        if (state.getDestroySpeed(level, at) < 0.0f) return false;

        // blocks without collision, such as plants, are left alone
        VoxelShape shape = state.getCollisionShape(level, at);
        return !shape.isEmpty();
    }

    /** The thaw, a batch per tick over the shatter; only blocks still ice or snow are put back. */
    private void thaw(ServerLevel level) {
        if (thawed.isEmpty() || !GsConfig.COMMON.glaciationThaws.get()) return;

        // The batch is whatever is left spread over the ticks that remain, but never fewer than
        // 64. At 3500 entries on tick 1 that is 3500 / 100 = 35, so 64 applies and the thaw
        // finishes in about 55 ticks. On tick 100 the divisor is 1 and the whole remainder goes at
        // once. The outer max keeps the divisor from reaching zero past the last tick.
        int budget = Math.max(64, thawed.size() / Math.max(1, SHATTER_TICKS - stageAge + 1));
        var walk = thawed.entrySet().iterator();
        while (walk.hasNext() && budget-- > 0) {
            var entry = walk.next();
            // Anything built over or broken since the freeze is left as it stands. The entry is
            // dropped either way.
            if (level.getBlockState(entry.getKey()).is(Blocks.PACKED_ICE)
                    || level.getBlockState(entry.getKey()).is(Blocks.BLUE_ICE)
                    || level.getBlockState(entry.getKey()).is(Blocks.SNOW_BLOCK)) {
                level.setBlock(entry.getKey(), entry.getValue(), 2);
            }
            walk.remove();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The counted flag keeps leave() paired with the single enter(), here or in
        // onRemovedFromLevel().
        release();
        // a glacier removed early puts back all the ground it froze at once
        if (!level().isClientSide() && !thawed.isEmpty() && GsConfig.COMMON.glaciationThaws.get()
                && level() instanceof ServerLevel server) {
            for (var entry : thawed.entrySet()) {
                BlockState now = server.getBlockState(entry.getKey());
                if (now.is(Blocks.PACKED_ICE) || now.is(Blocks.BLUE_ICE) || now.is(Blocks.SNOW_BLOCK)) {
                    server.setBlock(entry.getKey(), entry.getValue(), 2);
                }
            }
            thawed.clear();
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        release();
    }

    /* ---- the trap ------------------------------------------------------------------------------ */

    private void hold(ServerLevel level) {
        Entity wielder = caster(level);
        for (LivingEntity victim : inside(level)) {
            if (!hostile(victim, wielder)) continue;

            // putIfAbsent returns null only the first time, so each body is counted and sealed
            // once.
            if (stored.putIfAbsent(victim.getUUID(), 0.0f) == null) {
                sealedCount++;
                GlacierFx.sealed(level, victim);
            }
            victim.setDeltaMovement(Vec3.ZERO);
            victim.hasImpulse  = true;
            victim.hurtMarked  = true;
            // Clearing the fall distance keeps a body pinned mid-air from taking fall damage once
            // freed.
            victim.fallDistance = 0.0f;
            // Level 251 slowness and mining fatigue; 12 ticks outlasts the one-tick refresh.
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 250, false, false));
            victim.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 12, 250, false, false));
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 12, 0, false, false));
        }
    }

    /** Whether the entity is held, until the shatter. */
    public boolean seals(Entity entity) {
        return stage() != STAGE_SHATTER && stored.containsKey(entity.getUUID());
    }

    public void absorb(Entity victim, float amount) {
        stored.merge(victim.getUUID(), amount, Float::sum);
    }

    private void release(ServerLevel level) {
        Entity wielder = caster(level);
        float scale     = GsConfig.COMMON.damageMultiplier.get().floatValue();
        float peak      = 0.0f;
        List<LivingEntity> freed = new ArrayList<>();
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, reach(), this::held)) {
            freed.add(living);
        }
        // stored is copied and emptied before any damage is dealt, so hits landed by the payout
        // are not added back into it. Bodies that died or left the box lose their entry.
        Map<UUID, Float> ledger = new HashMap<>(stored);
        stored.clear();

        for (LivingEntity living : freed) {
            float collected = ledger.getOrDefault(living.getUUID(), 0.0f);
            // With power 20, a multiplier of 1 and 30 absorbed, this is 20 * 4 + 30 * 1.35 =
            // 120.5. The peak tracks the absorbed amount, not the damage.
            float damage = power * 4.0f * scale + collected * RETURN;
            peak = Math.max(peak, collected);
            living.invulnerableTime = 0;
            living.hurt(GsDamage.glaciation(level, wielder), damage);
        }

        GlacierFx.shatters(level, position(), radius(), freed.size());
        if (wielder instanceof ServerPlayer player) GsAdvancements.glaciated(player, sealedCount, peak);
    }

    private boolean held(LivingEntity living) {
        return living.isAlive() && stored.containsKey(living.getUUID());
    }

    /** Box around the landing ring, from a little below the foot to the top of the glacier. */
    private AABB reach() {
        float r = mass() * BLAST;
        return new AABB(getX() - r, getY() - 8.0, getZ() - r, getX() + r, getY() + PEAK, getZ() + r);
    }

    private List<LivingEntity> inside(ServerLevel level) {
        return level.getEntitiesOfClass(LivingEntity.class, reach(), this::covers);
    }

    /** Within the mass's planar radius and within 24 blocks of the foot vertically. */
    public boolean covers(Entity entity) {
        double r = mass();
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        return dx*dx + dz*dz <= r*r && Math.abs(entity.getY() - getY()) <= 24.0;
    }

    /** Enemies only: never the caster, its allies, or its tamed animals. */
    private boolean hostile(LivingEntity living, @Nullable Entity wielder) {
        // With no caster found, only dead bodies are spared; allies and tamed animals are not
        // excluded.
        if (!living.isAlive() || living == wielder) return false;

        if (wielder != null) {
            if (living.isAlliedTo(wielder)) return false;

            // Ownership is matched by UUID, so it holds even while the caster is unloaded.
            if (living instanceof TamableAnimal hound && caster != null && caster.equals(hound.getOwnerUUID())) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        return caster == null ? null : level.getEntity(caster);
    }

    private void release() {
        if (this.counted) {
            this.counted = false;
            synchronized (GlacierEntity.class) {
                standing--;
            }
            GsPresence.leave(5);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // A save without a radius falls back to 32, the same as the synced default.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 32.0f);
        this.stageAge = tag.getInt("StageAge");
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.sealedCount = tag.getInt("Sealed");
        this.caster = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", power);
        tag.putInt("Sealed", sealedCount);
        if (caster != null) tag.putUUID("Caster", caster);
        // the stored set is not saved
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
        return super.getAddEntityPacket(entity);
    }

    @Override
    public boolean isPickable()            { return false; }

    @Override
    public boolean isPushable()            { return false; }

    @Override
    public boolean canBeCollidedWith()     { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders within 320 blocks.
        return distance < 320.0 * 320.0;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) { return false; }
}
