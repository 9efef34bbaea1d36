package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.config.GsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A field laid over the ground around a caster. An element differs only in what it lays
 * ({@link #pave} / {@link #raised}), what it does to those standing in it ({@link #favour} /
 * {@link #oppose}) and, optionally, what it clears away ({@link #clear}). Everything else here is
 * shared: spreading, holding, fading, and contesting other fields over the same ground.
 */
public abstract class FieldEntity extends Entity {

    public static final int STAGE_SPREAD = 0;
    public static final int STAGE_HOLD = 1;
    public static final int STAGE_FADE = 2;
    public static final int SPREAD_TICKS = 60;
    public static final int FADE_TICKS = 60;
    public static final int LIFE_TICKS = 20 * 60;
    protected static final int TOUCH_INTERVAL = 10;
    /** How often the field meets whatever else is loosed over the same ground. */
    private static final int CONTEST_INTERVAL = 20;
    /** Ticks of absence (caster gone or outside the field) before the field ends itself. */
    private static final int ABSENCE = 60;
    /** Ceiling on ground blocks laid or lifted in a single tick — bounds the worst tick. */
    private static final int CEILING = 400;
    private static final int SURFACE_UP = 24;
    private static final int SURFACE_DOWN = 12;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(FieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(FieldEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(FieldEntity.class, EntityDataSerializers.FLOAT);

    @Nullable private UUID casterId;
    private float power = 20.0f;
    private int stageAge;
    private int life;
    private int absent;
    /** Set by a stalemate in {@link #contest}: a muted field still favours allies but opposes no one. */
    private boolean muted;
    private final Map<BlockPos, BlockState> laid = new LinkedHashMap<>();
    /** Ground cells to lay, nearest first; built lazily on first use. */
    @Nullable private List<BlockPos> columns;
    private int paved;
    @Nullable private List<BlockPos> lifting;
    private int lifted;
    private boolean counted;

    protected FieldEntity(EntityType<? extends FieldEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    protected FieldEntity(EntityType<? extends FieldEntity> type, Level level,
                          Vec3 at, LivingEntity caster, float power, float radius) {
        this(type, level);
        this.setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_RADIUS, radius);
    }

    // --- the element's voice ----------------------------------------------

    /**
     * Lay one cell of ground. {@code column} is the position of the first solid, pavable block
     * met walking down the column; {@code surface} is its state. Return the state to place, or
     * null to leave the column untouched.
     */
    @Nullable
    protected abstract BlockState pave(ServerLevel level, BlockPos column, BlockState surface, float spread);

    /**
     * Clear a block met on the way down a column. Return the state to place there (remembered
     * and restored later), or null to treat the block as the floor and {@link #pave} it. The
     * default clears nothing.
     */
    @Nullable
    protected BlockState clear(ServerLevel level, BlockPos column, BlockState surface) {
        return null;
    }

    /** Layers to raise above the paved floor of this column. Return 0 for a flat element. */
    protected int relief(float spread, int x, int z) {
        return 0;
    }

    /** The state for one layer of relief; defaults to the ground laid beneath it. */
    protected BlockState raised(int layer, int total, float spread, BlockState ground) {
        return ground;
    }

    /** True for every block this element lays, so only our own blocks are built over or restored. */
    protected abstract boolean ours(BlockState state);

    /** Something allied stands in the domain. */
    protected abstract void favour(ServerLevel level, LivingEntity ally);

    /** Something unallied stands in the domain. */
    protected abstract void oppose(ServerLevel level, LivingEntity foe);

    /** Hooks, not requirements: what an element does beyond laying ground. */
    protected void opened(ServerLevel level) {}
    protected void standing(ServerLevel level) {}
    protected void closed(ServerLevel level) {}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_SPREAD);
        builder.define(DATA_STAGE_AGE, 0);
        builder.define(DATA_RADIUS, 30.0f);
    }

    // --- shared reads -------------------------------------------------------

    public int stage() {
        return this.entityData.get(DATA_STAGE);
    }

    public int stageAge() {
        return this.stageAge;
    }

    public float radius() {
        return this.entityData.get(DATA_RADIUS);
    }

    /** 0..1: growth while spreading, 1 while holding, receding to 0 while fading. */
    public float spread(float partial) {
        // Example: at stageAge 30 with partial 0.5, spreading gives 30.5 / 60 ≈ 0.51 and fading
        // gives ≈ 0.49.
        float age = this.stageAge + partial;
        return switch (stage()) {
            case STAGE_SPREAD -> Mth.clamp(age / SPREAD_TICKS, 0.0f, 1.0f);
            case STAGE_HOLD -> 1.0f;
            default -> Mth.clamp(1.0f - age / FADE_TICKS, 0.0f, 1.0f);
        };
    }

    /** The strength this field asserts against whatever else stands over the same ground. */
    public float strength() {
        return this.power;
    }

    /** The field's power, for subclasses. */
    protected float power() {
        return this.power;
    }

    /** True while this field is in a stalemate with an equally strong rival. */
    public boolean muted() {
        return this.muted;
    }

    // --- tick ----------------------------------------------------------------

    @Override
    public void tick() {
        long t = GsWatchdog.start();
        // The finally block ends the watchdog timing even when the tick throws.
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("FieldEntity.tick", t);
        }
    }

    private void watchedTick() {
        super.tick();
        // The counted flag pairs this enter with exactly one leave in release, however many times
        // remove runs.
        if (!this.counted) {
            this.counted = true;
            GsPresence.enter(GsPresence.FIELD);
        }
        this.stageAge++;

        if (this.level().isClientSide) {
            // Resync with the server's count once it drifts by more than two ticks.
            int seen = this.entityData.get(DATA_STAGE_AGE);
            if (Math.abs(seen - this.stageAge) > 2) {
                this.stageAge = seen;
            }
            clientTick();
            return;
        }

        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.life++;
        ServerLevel level = (ServerLevel) this.level();

        switch (stage()) {
            case STAGE_SPREAD -> {
                // advance zeroes stageAge and the increment above makes it 1, so this hook fires
                // on the first tick of the stage. A field loaded mid-spread with a saved age never
                // reruns it.
                if (this.stageAge == 1) {
                    opened(level);
                }
                repave(level);
                live(level);
                if (this.stageAge >= SPREAD_TICKS) {
                    advance(STAGE_HOLD);
                }
            }
            case STAGE_HOLD -> {
                repave(level);
                live(level);
                // advance never resets life, so hold ends at 1140 ticks of total server life, and
                // that count includes the spread stage.
                if (this.life >= LIFE_TICKS - FADE_TICKS) {
                    advance(STAGE_FADE);
                }
            }
            default -> {
                if (this.stageAge == 1) {
                    closed(level);
                }
                unpave(level);
                // The field is discarded only after the full fade and once laid is empty. A large
                // field keeps lifting past FADE_TICKS at up to 400 cells a tick.
                if (this.stageAge >= FADE_TICKS && this.laid.isEmpty()) {
                    this.discard();
                }
            }
        }
    }

    /** Client-side refinement between server ticks. */
    protected void clientTick() {}

    private void live(ServerLevel level) {
        if (!held(level)) {
            return;
        }
        // The intervals key off stageAge, which restarts at each stage, so the cadence restarts
        // when spread turns to hold.
        if (this.stageAge % CONTEST_INTERVAL == 0) {
            contest(level);
        }
        if (this.stageAge % TOUCH_INTERVAL == 0) {
            touch(level);
        }
        if (this.stageAge % 40 == 0) {
            standing(level);
        }
    }

    /** Start fading once the caster has been dead, missing or outside the field for too long. */
    private boolean held(ServerLevel level) {
        Entity caster = caster(level);
        boolean inside = caster != null && caster.isAlive() && covers(caster);
        this.absent = inside ? 0 : this.absent + 1;
        // Fading starts on the 61st consecutive tick without the caster inside. One tick inside
        // resets the count.
        if (this.absent > ABSENCE) {
            advance(STAGE_FADE);
            return false;
        }
        return true;
    }

    private void touch(ServerLevel level) {
        Entity caster = caster(level);
        int cap = GsConfig.COMMON.maxTargets.get();
        int touched = 0;
        for (LivingEntity living : inside(level)) {
            if (allied(living, caster)) {
                favour(level, living);
            } else if (!this.muted) {
                oppose(level, living);
            }
            // The cap counts every entity visited, allied or not, including foes skipped while
            // muted. A cap of 0 or less still handles one entity.
            if (++touched >= cap) {
                return;
            }
        }
    }

    /**
     * Weigh this field against every rival field overlapping it. The stronger overrules the
     * weaker; an equally strong rival leaves this field muted.
     */
    private void contest(ServerLevel level) {
        float mine = strength();
        boolean stalemate = false;
        double reach = radius() * 2.0;
        for (FieldEntity other : level.getEntitiesOfClass(FieldEntity.class,
                getBoundingBox().inflate(reach), f -> f != this && f.isAlive())) {
            if (sameSide(level, other)) {
                continue;
            }
            double gap = Math.sqrt(distanceToSqr(other));
            // Two fields overlap when their centres are no farther apart than the sum of their
            // radii.
            if (gap > radius() + other.radius()) {
                continue;
            }
            float theirs = other.strength();
            if (mine > theirs) {
                other.overrule(level);
            } else if (mine < theirs) {
                overrule(level);
                // Losing ends the contest at once and leaves muted as it was.
                return;
            } else {
                stalemate = true;
            }
        }
        // Recomputed every contest, so a stalemate lifts once the equal rival is gone or
        // overruled.
        this.muted = stalemate;
    }

    /** Beaten: start fading. */
    private void overrule(ServerLevel level) {
        if (stage() != STAGE_FADE) {
            advance(STAGE_FADE);
        }
    }

    /** Fields raised by the same or allied casters never contest each other. */
    private boolean sameSide(ServerLevel level, FieldEntity other) {
        Entity mine = caster(level);
        Entity theirs = other.caster(level);
        // If either caster is not loaded, the two fields count as rivals and contest.
        return mine != null && theirs != null && (mine == theirs || mine.isAlliedTo(theirs));
    }

    private void advance(int to) {
        // This is a no-op when already in the target stage, so repeated calls from held or from
        // several winning rivals do not restart the fade clock.
        if (stage() == to) {
            return;
        }
        this.entityData.set(DATA_STAGE, to);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    private void repave(ServerLevel level) {
        if (!GsConfig.COMMON.fieldsPave.get()) {
            return;
        }
        List<BlockPos> all = columns(level);
        float reach = radius();
        // Example: radius 30 at stageAge 30 gives a front of 15 and an edge of 225. Column (9,
        // 12), with d2 225, is laid, while (10, 12), at 244, waits for a later tick.
        float front = stage() == STAGE_SPREAD ? reach * Mth.clamp(this.stageAge / (float) SPREAD_TICKS, 0.0f, 1.0f)
                : reach;
        float edge = front * front;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int budget = CEILING;
        // The ceiling is checked only between columns. The column that crosses it still finishes
        // and may drive budget below zero, and the next tick starts again at CEILING.
        while (this.paved < all.size() && budget > 0) {
            BlockPos column = all.get(this.paved);
            float d2 = column.getX() * (float) column.getX() + column.getZ() * (float) column.getZ();
            if (d2 > edge) {
                return; // sorted nearest-first: nothing beyond the front is due
            }
            // This spread is the column's distance as a fraction of the radius, 0 at the centre
            // and 1 at the rim, not the stage-based spread(partial).
            budget -= column(level, cursor, column, Mth.clamp(Mth.sqrt(d2) / reach, 0.0f, 1.0f));
            // paved only moves forward, so each column is walked once. A column whose walk laid
            // nothing is never retried.
            this.paved++;
        }
    }

    /** Walk one column from the top down and lay ground at the first pavable solid block. */
    private int column(ServerLevel level, BlockPos.MutableBlockPos cursor, BlockPos column, float spread) {
            int x = Mth.floor(getX()) + column.getX();
            int z = Mth.floor(getZ()) + column.getZ();
            int top = Mth.floor(getY()) + SURFACE_UP;
            int bottom = Mth.floor(getY()) - SURFACE_DOWN;
            int changed = 0;
            // The walk scans 37 blocks, from 24 above the field's block to 12 below. A column of
            // only air in that span lays nothing.
            for (int y = top; y >= bottom; y--) {
                cursor.set(x, y, z);
                BlockState state = level.getBlockState(cursor);
                if (state.isAir()) {
                    continue;
                }
                // A fluid, a block entity or a block with negative destroy speed ends the walk,
                // with nothing further changed.
                if (!pavable(level, cursor, state)) {
                    return changed;
                }
                BlockState cleared = clear(level, cursor, state);
                if (cleared == null) {
                    BlockState laid = pave(level, cursor.immutable(), state, spread);
                    if (laid == null) {
                        return changed;
                    }
                    // Keep the surface, build above it.
                    BlockPos floor = cursor.immutable();
                    changed += put(level, floor, laid);
                    changed += build(level, cursor, floor, laid, spread, column);
                    return changed;
                }
                // Remember the cleared ground, then continue downward for the real floor.
                changed += put(level, cursor.immutable(), cleared);
            }
            return changed;
    }

    private int build(ServerLevel level, BlockPos.MutableBlockPos cursor, BlockPos floor,
                      BlockState ground, float spread, BlockPos column) {
        int height = relief(spread, column.getX(), column.getZ());
        int changed = 0;
        // Relief may replace only air or our own blocks, so the first foreign block caps the
        // column's height.
        for (int layer = 0; layer < height; layer++) {
            cursor.set(floor.getX(), floor.getY() + 1 + layer, floor.getZ());
            BlockState there = level.getBlockState(cursor);
            if (!there.isAir() && !ours(there)) {
                break;
            }
            changed += put(level, cursor.immutable(), raised(layer, height, spread, ground));
        }
        return changed;
    }

    private int put(ServerLevel level, BlockPos at, BlockState state) {
        // putIfAbsent keeps the state from the first time a cell is touched. Relief built over our
        // own block, or a cell laid twice, still restores to the ground that was there before the
        // field.
        this.laid.putIfAbsent(at, level.getBlockState(at));
        level.setBlock(at, state, Block.UPDATE_CLIENTS);
        return 1;
    }

    private static boolean pavable(ServerLevel level, BlockPos at, BlockState state) {
        return state.getFluidState().isEmpty() && !state.hasBlockEntity()
                && state.getDestroySpeed(level, at) >= 0.0f;
    }

    /** Lift the domain inward from its edge, restoring each cell to what was there. */
    private void unpave(ServerLevel level) {
        if (this.laid.isEmpty()) {
            return;
        }
        if (this.lifting == null) {
            // This snapshot is taken once, on the first fading tick. repave never runs while
            // fading, so laid gains no cells after it. Within a column the reversal lifts relief
            // from the top down, then the floor, then cleared blocks from the bottom up.
            this.lifting = new ArrayList<>(this.laid.keySet());
            Collections.reverse(this.lifting); // laid nearest-first, so lift farthest-first
        }
        float reach = radius();
        // At stageAge 30 with radius 30 the front is 15, so only cells 15 or more blocks from the
        // centre are lifted. From stageAge 60 the edge is 0, every remaining cell qualifies, and
        // only the ceiling paces the rest.
        float front = reach * Mth.clamp(1.0f - this.stageAge / (float) FADE_TICKS, 0.0f, 1.0f);
        float edge = front * front;
        int cx = Mth.floor(getX());
        int cz = Mth.floor(getZ());
        int budget = CEILING;
        while (this.lifted < this.lifting.size() && budget > 0) {
            BlockPos at = this.lifting.get(this.lifted);
            float dx = at.getX() - cx;
            float dz = at.getZ() - cz;
            if (dx * dx + dz * dz < edge) {
                return;
            }
            // A cell leaves laid before the ours check, so one built over by someone else is
            // dropped rather than retried, and laid still empties for discard.
            this.lifted++;
            BlockState was = this.laid.remove(at);
            if (was == null) {
                continue;
            }
            budget--;
            // Only lift what is still ours: a player who built over our ground keeps theirs.
            if (ours(level.getBlockState(at))) {
                level.setBlock(at, was, Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // laid is cleared after restoring, so a second remove restores nothing.
        if (!this.level().isClientSide && !this.laid.isEmpty()
                && this.level() instanceof ServerLevel server) {
            // Restore every cell that is still ours at once, without the per-tick ceiling.
            for (Map.Entry<BlockPos, BlockState> entry : this.laid.entrySet()) {
                if (ours(server.getBlockState(entry.getKey()))) {
                    server.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
                }
            }
            this.laid.clear();
        }
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        release();
    }

    /** Undo the presence count taken on the first tick. */
    private void release() {
        if (this.counted) {
            this.counted = false;
            GsPresence.leave(GsPresence.FIELD);
        }
    }

    // --- shared queries ------------------------------------------------------

    private List<BlockPos> columns(ServerLevel level) {
        if (this.columns != null) {
            return this.columns;
        }
        // The list is built once, so a later radius change does not resize it. A radius of 30.5
        // gives r = 31, and columns beyond the 30.5 front stay unpaved because repave stops at the
        // front.
        int r = Mth.ceil(radius());
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 <= r * r) {
                    out.add(new BlockPos(dx, 0, dz));
                }
            }
        }
        // Sorting by squared distance lets repave stop at the first column past the front, and
        // lets unpave reverse into farthest-first.
        out.sort((a, b) -> Integer.compare(a.getX() * a.getX() + a.getZ() * a.getZ(),
                b.getX() * b.getX() + b.getZ() * b.getZ()));
        this.columns = out;
        return this.columns;
    }

    protected List<LivingEntity> inside(ServerLevel level) {
        float r = radius();
        AABB box = new AABB(getX() - r, getY() - SURFACE_DOWN, getZ() - r,
                getX() + r, getY() + 20.0, getZ() + r);
        return level.getEntitiesOfClass(LivingEntity.class, box, this::covers);
    }

    /** True while an entity stands within reach and roughly level with the ground here. */
    public boolean covers(Entity entity) {
        double r = radius();
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        return entity.isAlive()
                && dx * dx + dz * dz <= r * r
                && Math.abs(entity.getY() - getY()) <= 20.0;
    }

    protected boolean allied(LivingEntity living, @Nullable Entity caster) {
        // With no loaded caster no one is allied, so every entity is opposed unless the field is
        // muted. The tamed-owner check also needs the caster loaded.
        if (caster == null) {
            return false;
        }
        return living == caster
                || living.isAlliedTo(caster)
                || (living instanceof TamableAnimal tame && this.casterId != null
                        && this.casterId.equals(tame.getOwnerUUID()));
    }

    public boolean raisedBy(Entity entity) {
        return this.casterId != null && this.casterId.equals(entity.getUUID());
    }

    @Nullable
    protected Entity caster(ServerLevel level) {
        return this.casterId == null ? null : level.getEntity(this.casterId);
    }

    // --- sync and persistence --------------------------------------------------

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (this.level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && this.entityData.get(DATA_STAGE_AGE) == 0)) {
            // The client adopts the server's age whenever the stage changes, so spread() does not
            // run the new stage from the old stage's count.
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // A missing radius falls back to the synced default of 30. A missing Power reads as 0, as
        // getFloat gives for absent keys.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 30.0f);
        this.stageAge = tag.getInt("StageAge");
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.life = tag.getInt("Life");
        this.power = tag.getFloat("Power");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", this.stageAge);
        tag.putInt("Life", this.life);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", this.power);
        if (this.casterId != null) {
            tag.putUUID("Caster", this.casterId);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    // --- gameplay shape ----------------------------------------------------------

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The field renders within 192 blocks.
        return distance < 192.0 * 192.0;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected boolean canRide(Entity vehicle) {
        return false;
    }
}
