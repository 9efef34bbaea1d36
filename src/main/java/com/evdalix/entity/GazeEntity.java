/*
 * Runs a three-stage timer: 60 ticks opening, 220 watching and 60 closing, then discard. The
 * stage, age and radius are synced to clients, which advance and correct their own age. Every
 * tenth tick while opening or watching, grip asks GsEffects to hold up to the configured number of
 * hostile targets found by inside and covers. While watching, pulse shows stares on transfixed
 * targets every 20 ticks, and price tracks and hurts a caster who looks up at the eye. At the end
 * of watching, release plays effects on targets still transfixed. When closing begins, the largest
 * grip and the look count are reported.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.GazeParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.GazeFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEffects;
import com.evdalix.registry.GsEntities;

import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * An eye that opens above the caster: it holds hostile targets inside its
 * radius, and hurts the caster for staring up at it too long.
 */
public class GazeEntity extends Entity {

    /** Height of the eye above the entity, used for the caster's look test. */
    public static final float ALTITUDE = 150f;

    public static final float PUPIL_SPAN = 120f;

    public static final int STAGE_OPEN  = 0;
    public static final int STAGE_WATCH = 1;
    public static final int STAGE_CLOSE = 2;

    public static final int OPEN_TICKS  = 60;
    public static final int WATCH_TICKS = 220;
    public static final int CLOSE_TICKS = 60;

    public static final int HOLD_SPAN = 280; // open + watch

    /** Hold duration applied per grip, in ticks. */
    private static final int HOLD_TICKS = 30;
    /**
     * Ticks between grips. Each grip requests HOLD_TICKS, which is three times this interval.
     */
    private static final int HOLD_INTERVAL = 10;

    /** Ticks between stare pulses. */
    private static final int PULSE_INTERVAL = 20;

    /**
     * Minimum dot product between the caster's look and the direction to the
     * eye for the caster to count as looking at it.
     */
    private static final double LOOKING = 0.86;

    /** Ticks the caster may look at the eye before it starts to hurt. */
    private static final int TOLERANCE = 60;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(GazeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(GazeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(GazeEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Only the UUID is kept. caster(level) resolves it on each use and yields null when the caster
     * is absent or not loaded.
     */
    @Nullable private UUID casterId;
    private float power = 20f;

    private int stageAge;

    /**
     * Makes GsPresence.enter and leave run once each per instance, even though both removal hooks
     * call release. It is not saved.
     */
    private boolean counted;

    /** Most targets held in a single grip. */
    private int held;
    /** Ticks the caster has been looking at the eye. */
    private int casterLooked;

    /*======================================================================
     * Construction
     *====================================================================*/

    public GazeEntity(EntityType<? extends GazeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public GazeEntity(Level level, Vec3 at, LivingEntity caster, float power, float radius) {
        // Delegates to the type constructor first, so the synced data exists before the radius is
        // written.
        this(GsEntities.GAZE.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_RADIUS, radius);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_OPEN);
        builder.define(DATA_STAGE_AGE, 0);
        // Default radius of 45, replaced by the caster constructor or by save data.
        builder.define(DATA_RADIUS, 45f);
    }

    /*======================================================================
     * Accessors
     *====================================================================*/

    public int stage()        { return this.entityData.get(DATA_STAGE); }
    public int stageAge()     { return this.stageAge; }
    public float radius()     { return this.entityData.get(DATA_RADIUS); }

    /**
     * The eyelids, 0 shut to 1 open.
     */
    public float open(float partial) {
        float age = stageAge() + partial;
        return switch (stage()) {
            case STAGE_OPEN -> {
                float t = Mth.clamp(age / (float) OPEN_TICKS, 0f, 1f);
                // Ease-out cubic: the lids move fast at first and slow down as they open. At 30
                // ticks, t is 0.5, which gives 1 - 0.125 = 0.875.
                yield 1f - (1f - t) * (1f - t) * (1f - t);
            }
            case STAGE_WATCH -> 1f;
            default -> {
                float t = Mth.clamp(age / (float) CLOSE_TICKS, 0f, 1f);
                // Closing eases in as 1 - t², so at 30 ticks the lids are still 0.75 open, and
                // they shut fully at 60.
                yield 1f - t * t;
            }
        };
    }

    /*======================================================================
     * Behaviour
     *====================================================================*/

    @Override
    public void tick() {
        // The finally block reports the elapsed time to GsWatchdog even if the tick throws.
        long started = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("GazeEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();

        if (!counted) { counted = true; GsPresence.enter(GsPresence.GAZE); }

        if (level().isClientSide) {
            clientTick();
            return;
        }

        // The age goes up before the stage handler runs, so the first tick after advance sees
        // stageAge 1.
        this.stageAge++;
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        ServerLevel serverLevel = (ServerLevel) level();

        switch (stage()) {
            case STAGE_OPEN  -> tickOpen(serverLevel);
            case STAGE_WATCH -> tickWatch(serverLevel);
            default          -> tickClose(serverLevel);
        }
    }

    private void clientTick() {
        stageAge++;
        // Drift-corrected from the synced field.
        int served = entityData.get(DATA_STAGE_AGE);
        // Only gaps larger than 2 ticks cause a snap, so small jitter leaves the local count
        // running smoothly.
        if (Math.abs(served - stageAge) > 2) stageAge = served;
        // Particles are spawned only when running in the client distribution.
        if (FMLEnvironment.dist.isClient()) GazeParticles.ambient(this);
    }

    private void tickOpen(ServerLevel level) {
        if (stageAge == 1) {
            GazeFx.opens(level, position(), radius());
        }
        // Grips start before the eye is fully open, at ages 10 through 60.
        if (stageAge % HOLD_INTERVAL == 0) grip(level);
        if (stageAge % 15 == 0) {
            // The progress is 15/60 = 0.25 at the first call and reaches 1.0 at 60.
            GazeFx.tearing(level, position(), stageAge / (float) OPEN_TICKS);
        }
        if (stageAge >= OPEN_TICKS) advance(STAGE_WATCH);
    }

    private void tickWatch(ServerLevel level) {
        // At ages divisible by 20, a grip and a pulse run on the same tick, with the grip first.
        if (stageAge % HOLD_INTERVAL == 0) grip(level);

        if (stageAge % PULSE_INTERVAL == 0) pulse(level);
        if (stageAge % 55 == 0) GazeFx.watching(level, position(), radius());

        // The caster pays for staring at the eye.
        price(level);

        // At 220, the last grip, pulse and price still run before release and the switch to
        // closing.
        if (stageAge >= WATCH_TICKS) {
            release(level);
            advance(STAGE_CLOSE);
        }
    }

    private void tickClose(ServerLevel level) {
        if (stageAge == 1) {
            GazeFx.closes(level, position(), radius());
            // held and casterLooked are reported as they stand at that moment. A caster that is
            // not a loaded ServerPlayer gets no report.
            if (caster(level) instanceof ServerPlayer player) {
                GsAdvancements.gazed(player, held, casterLooked);
            }
        }
        if (stageAge >= CLOSE_TICKS) discard();
    }

    private void advance(int stage) {
        this.entityData.set(DATA_STAGE, stage);
        this.stageAge = 0;
        this.entityData.set(DATA_STAGE_AGE, 0);
    }

    /**
     * Holds up to the configured number of hostile targets inside the radius.
     */
    private void grip(ServerLevel level) {
        // With gazeHolds off, nothing is held and held keeps its value.
        if (!GsConfig.COMMON.gazeHolds.get()) return;

        Entity caster = caster(level);
        // The cap counts hostile targets visited, whether or not the hold succeeds. With a cap of
        // 3 and five hostiles inside, the first three in query order are processed.
        int cap = GsConfig.COMMON.maxTargets.get();
        int seen = 0;

        for (LivingEntity entity : inside(level)) {
            if (!hostile(entity, caster)) continue;

            if (GsEffects.hold(level, entity, HOLD_TICKS)) GazeFx.caught(level, entity);
            // The increment comes before the comparison, so a cap of zero or less still processes
            // the first hostile.
            if (++seen >= cap) break;
        }
        held = Math.max(held, seen);
    }

    /**
     * Stare effect on transfixed hostile targets, and a blink if any were found.
     */
    private void pulse(ServerLevel level) {
        Entity caster = caster(level);
        int cap = GsConfig.COMMON.maxTargets.get();
        int seen = 0;

        for (LivingEntity entity : inside(level)) {
            // Targets that are not transfixed are skipped and do not count toward the cap.
            if (!hostile(entity, caster) || !GsEffects.transfixed(entity)) continue;

            GazeFx.stares(level, entity);
            if (++seen >= cap) break;
        }
        // One blink per pulse, and only if at least one transfixed hostile was found.
        if (seen > 0) GazeFx.blinks(level, position());
    }

    /**
     * Separate from the no-argument release below: this one only plays effects, on at most 12
     * transfixed hostiles, and stops scanning after 64.
     */
    private void release(ServerLevel level) {
        Entity caster = caster(level);
        int seen = 0;
        for (LivingEntity entity : inside(level)) {
            if (!hostile(entity, caster) || !GsEffects.transfixed(entity)) continue;
            if (seen < 12) GazeFx.releases(level, entity);
            if (++seen >= 64) break;
        }
    }

    /**
     * Counts how long the caster looks at the eye; past the tolerance, hurts
     * them every pulse interval. Looking away winds the count back down.
     */
    private void price(ServerLevel level) {
        // Only a living Player caster is charged. Any other caster, or none, is ignored.
        if (!(caster(level) instanceof Player player) || !player.isAlive()) return;

        Vec3 look  = player.getLookAngle();
        // Points from the caster's position to a spot ALTITUDE blocks above the eye's position,
        // normalized. getLookAngle is a unit vector, so the dot product is the cosine of the angle
        // between the two, and 0.86 admits roughly 31 degrees.
        Vec3 toEye = new Vec3(getX() - player.getX(), ALTITUDE, getZ() - player.getZ())
                .normalize();

        if (look.dot(toEye) < LOOKING) {
            // Looking away takes off 2 per tick, twice the rate looking adds. From 70, five ticks
            // spent looking away leave 60.
            casterLooked = Math.max(0, casterLooked - 2);
            return;
        }

        casterLooked++;
        // Once the count reaches 60, damage lands whenever it is a multiple of 20: at 60, 80, 100
        // and so on. Each hit is power * 0.10, which is 2 at the default power of 20 and a
        // multiplier of 1.
        if (casterLooked >= TOLERANCE && casterLooked % PULSE_INTERVAL == 0) {
            float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
            player.hurt(GsDamage.gaze(level, this), power * 0.10f * scale);
            GazeFx.noticed(level, player);
        }
    }

    /*======================================================================
     * Targeting
     *====================================================================*/

    private List<LivingEntity> inside(ServerLevel level) {
        float radius = radius();
        // The box only narrows the query; covers decides membership.
        AABB bounds = new AABB(getX() - radius, getY() - 8, getZ() - radius,
                getX() + radius, getY() + 32, getZ() + radius);
        return level.getEntitiesOfClass(LivingEntity.class, bounds, this::covers);
    }

    /** Cylinder test: alive, within the radius horizontally and 24 blocks vertically. */
    public boolean covers(Entity entity) {
        double radius = radius();
        double horizontal = (entity.getX() - getX()) * (entity.getX() - getX())
                + (entity.getZ() - getZ()) * (entity.getZ() - getZ());
        // Squared distances avoid a square root. With radius 45, an entity 30 blocks east and 35
        // blocks north is at 2125, which is more than 2025, so it is excluded. Dead entities are
        // rejected here and again in hostile.
        if (!entity.isAlive() || horizontal > radius * radius) return false;
        return Math.abs(entity.getY() - getY()) <= 24;
    }

    /**
     * With no resolvable caster, every living target is hostile. Otherwise the caster, their
     * allies and tamed animals they own are spared.
     */
    private boolean hostile(LivingEntity target, @Nullable Entity caster) {
        if (!target.isAlive() || target == caster) return false;
        if (caster == null) return true;
        if (target.isAlliedTo(caster)) return false;
        if (target instanceof TamableAnimal tame
                && casterId != null && casterId.equals(tame.getOwnerUUID())) {
            return false;
        }
        return true;
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        return casterId == null ? null : level.getEntity(casterId);
    }

    /*======================================================================
     * Sync, presence, persistence
     *====================================================================*/

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On the client, a stage change or an age reset to 0 copies the synced age at once, so the
        // new stage's animation starts from its beginning.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            this.stageAge = this.entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Both removal paths call release, and the counted flag turns the second call into a
        // no-op.
        release();
        super.remove(reason);
    }

    private void release() {
        if (counted) { counted = false; GsPresence.leave(GsPresence.GAZE); }
    }

    @Override
    public void onRemovedFromLevel() {
        release();
        super.onRemovedFromLevel();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        // Radius falls back to 45 when it is absent. Other missing keys read as zero, so a tag
        // without Stage resumes in the open stage.
        this.entityData.set(DATA_RADIUS, tag.contains("Radius")
                ? tag.getFloat("Radius") : 45f);
        this.stageAge = tag.getInt("StageAge");
        // The loaded age is also pushed to the synced field, so clients start from it.
        this.entityData.set(DATA_STAGE_AGE, this.stageAge);
        this.power = tag.getFloat("Power");
        this.held  = tag.getInt("Held");
        this.casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", this.stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("Power", this.power);
        tag.putInt("Held", this.held);
        if (this.casterId != null) tag.putUUID("Caster", this.casterId);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }

    /** Rendered out to 480 blocks. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 480d * 480d;
    }

    @Override protected boolean canRide(Entity vehicle) { return false; }

    @Override
    public boolean isAttackable() { return false; }
}
