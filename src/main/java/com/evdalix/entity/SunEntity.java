package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.SunParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.SunFx;
import com.evdalix.registry.GsDamage;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The falling sun, as a server-authoritative entity.
 *
 * <p>Everything here is derived from these few synced fields plus {@code stageAge}.
 * The client advances its own copy of the age every client tick and only takes the
 * server's value from {@link #DATA_STAGE_AGE} when the two drift apart or the stage
 * changes.</p>
 */
public class SunEntity extends Entity {

    /**
     * Distance at which the fake sun is placed along its direction. The real entity
     * never moves.
     */
    public static final float SKY_DISTANCE = 100F;

    /** Apparent size of the fake sun, as a fraction of {@link #SKY_DISTANCE}. */
    public static final float APPARENT = 0.30F;

    /** The stages, in order. Numeric values double as the synced state. */
    public static final int STAGE_SHIFT = 0;
    public static final int STAGE_CHARGE = 1;
    public static final int STAGE_FIRE = 2;
    public static final int STAGE_AFTER = 3;

    /** Ticks per stage. */
    public static final int SHIFT_TICKS = 80;
    public static final int CHARGE_TICKS = 60;
    public static final int FIRE_TICKS = 16;
    public static final int AFTER_TICKS = 70;

    /**
     * Charge scorches every 10 ticks, so 6 times over its 60 ticks. Shift reuses the same interval
     * for its climbing effect.
     */
    private static final int SCORCH_INTERVAL = 10;

    private static final EntityDataAccessor<Integer> DATA_STAGE =
            SynchedEntityData.defineId(SunEntity.class, EntityDataSerializers.INT);
    /**
     * Written every server tick. Clients compare it with their own count rather than copying it
     * each tick.
     */
    private static final EntityDataAccessor<Integer> DATA_STAGE_AGE =
            SynchedEntityData.defineId(SunEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.defineId(SunEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANGLE =
            SynchedEntityData.defineId(SunEntity.class, EntityDataSerializers.FLOAT);

    @Nullable
    private UUID casterId;

    /** Server-side only: whatever the cast left us with. */
    private float power = 20F;

    /** Whether this instance is counted in {@code GsPresence}. */
    private boolean counted;

    /**
     * Ticks spent in the current stage. The client keeps its own count, corrected
     * from the server's.
     */
    private int stageAge;

    public SunEntity(EntityType<? extends SunEntity> type, Level level) {
        super(type, level);
        // The entity stays where it was placed; only the fake sun drawn from it moves.
        this.noPhysics = true;
    }

    public SunEntity(Level level, Vec3 pos, LivingEntity caster, float power,
        float radius, float sunAngle) {
        this(GsEntities.SUN.get(), level);
        setPos(pos.x, pos.y, pos.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_RADIUS, radius);
        this.entityData.set(DATA_ANGLE, sunAngle);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STAGE, STAGE_SHIFT);
        builder.define(DATA_STAGE_AGE, 0);
        // Matches the fallback readAdditionalSaveData uses when a tag has no radius.
        builder.define(DATA_RADIUS, 30F);
        builder.define(DATA_ANGLE, 0F);
    }

    public int stage() {
        return entityData.get(DATA_STAGE);
    }

    public int stageAge() {
        return stageAge;
    }

    public float radius() {
        return entityData.get(DATA_RADIUS);
    }

    public float startAngle() {
        return entityData.get(DATA_ANGLE);
    }

    /* ---------- the moving sun ---------- */

    /**
     * Direction from the entity to the fake sun at rotation {@code turn}: straight up,
     * turned about the X axis and then a quarter turn about Y.
     */
    public static Vector3f sunDirection(float turn) {
        Vector3f d = new Vector3f(0, 1, 0);
        d.rotateX(turn);
        d.rotateY(-Mth.HALF_PI);
        return d;
    }

    /** Unit vector across the sun's disc at rotation {@code turn}. */
    public static Vector3f sunRight(float turn) {
        Vector3f d = new Vector3f(1, 0, 0);
        d.rotateX(turn);
        d.rotateY(-Mth.HALF_PI);
        return d;
    }

    /** Unit vector up across the disc at rotation {@code turn}. Always perpendicular
     *  to {@link #sunDirection} and {@link #sunRight}, so all three together form a
     *  true orthonormal basis. */
    public static Vector3f sunUp(float turn) {
        Vector3f d = new Vector3f(0, 0, 1);
        d.rotateX(turn);
        d.rotateY(-Mth.HALF_PI);
        return d;
    }

    /**
     * Where the sun appears to be, in radians; {@code 0} and {@code 2π} are noon,
     * straight overhead.
     *
     * <p>During shift it eases from the start angle to the nearer noon; it holds
     * there through charge and fire, and afterwards eases back to the start angle
     * once the first 20 ticks have passed.</p>
     */
    public float angle(float partialTick) {
        float start = startAngle();
        // Picks the nearer noon so the ease never sweeps the long way round. A start of 5.5 rad
        // goes up to 2π, about 0.78 rad, rather than down 5.5 rad to 0.
        float noon = start > Mth.PI ? Mth.TWO_PI : 0F;
        float age = stageAge() + partialTick;

        return switch (stage()) {
            case STAGE_SHIFT -> Mth.lerp(ease(Mth.clamp(age / SHIFT_TICKS, 0F, 1F)), start, noon);
            // Holds at noon for 20 ticks, then eases back over the remaining 50. At age 45 it is
            // halfway: (45 - 20) / 50 = 0.5.
            case STAGE_AFTER -> Mth.lerp(
                ease(Mth.clamp((age - 20F) / (AFTER_TICKS - 20F), 0F, 1F)),
                noon, start
            );
            default -> noon;
        };
    }

    /**
     * Smoothstep: 0 to 1 with zero slope at both ends, so motion starts and stops gently.
     * ease(0.5) = 0.5 and ease(0.25) ≈ 0.156.
     */
    private static float ease(float t) {
        return t * t * (3F - 2F * t);
    }

    /**
     * Scale factor of the fake sun: it grows through shift and charge, holds while
     * firing, and shrinks back linearly afterwards.
     */
    public float swell(float partialTick) {
        float age = stageAge() + partialTick;
        return switch (stage()) {
            case STAGE_SHIFT -> Mth.lerp(ease(Mth.clamp(age / SHIFT_TICKS, 0F, 1F)), 1F, 1.5F);
            case STAGE_CHARGE -> Mth.lerp(ease(Mth.clamp(age / CHARGE_TICKS, 0F, 1F)), 1.5F, 3.2F);
            case STAGE_FIRE -> 3.2F;
            // Also covers any stage number outside the four. It shrinks linearly over AFTER_TICKS
            // - 28 = 42 ticks, so the sun is back to size 1 for the last 28 ticks of the after
            // stage.
            default -> Mth.lerp(Mth.clamp(age / (AFTER_TICKS - 28F), 0F, 1F), 3.2F, 1F);
        };
    }

    /**
     * Where the fake sun is at this instant: along the moving direction, pushed far
     * out to {@link #SKY_DISTANCE}.
     */
    public Vec3 sunCentre(float partialTick) {
        Vector3f d = sunDirection(angle(partialTick));
        return position().add(d.x * SKY_DISTANCE, d.y * SKY_DISTANCE, d.z * SKY_DISTANCE);
    }

    /**
     * The fake sun's radius right now, in blocks at {@link #SKY_DISTANCE}.
     */
    public float sunRadius(float partialTick) {
        // At swell 1 this is 30 blocks; at the firing size of 3.2 it is 96.
        return SKY_DISTANCE * APPARENT * swell(partialTick);
    }

    /* ---------- tick ---------- */

    @Override
    public void tick() {
        long t0 = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("SunEntity.tick", t0);
        }
    }

    private void watchedTick() {
        super.tick();

        // Registers with GsPresence once per instance, on the first tick on either side. release()
        // undoes it at most once.
        if (!counted) {
            counted = true;
            GsPresence.enter(GsPresence.SUN);
        }

        if (level().isClientSide) {
            stageAge++;
            // Take the server's age only when it drifts more than two ticks away.
            int synced = entityData.get(DATA_STAGE_AGE);
            if (Math.abs(synced - stageAge) > 2) {
                stageAge = synced;
            }

            // Keeps the client-only particle class from being touched outside a physical client.
            if (FMLEnvironment.dist.isClient()) {
                SunParticles.ambient(this);
            }
            return;
        }

        // Incremented before the stage handlers run. The first tick of every stage therefore sees
        // stageAge == 1, and a stage lasts exactly its tick count, e.g. shift runs ticks 1 to 80.
        stageAge++;
        entityData.set(DATA_STAGE_AGE, stageAge);
        ServerLevel level = (ServerLevel) level();

        // An unknown stage number, for example from a bad save, falls through to the after stage
        // and is discarded once its age reaches AFTER_TICKS.
        switch (stage()) {
            case STAGE_SHIFT -> tickShift(level);
            case STAGE_CHARGE -> tickCharge(level);
            case STAGE_FIRE -> tickFire(level);
            default -> tickAfter(level);
        }
    }

    private void tickShift(ServerLevel level) {
        if (stageAge == 1) {
            SunFx.taken(level, position());
        }
        if (stageAge % SCORCH_INTERVAL == 0) {
            SunFx.climbing(level, position(), stageAge / (float) SHIFT_TICKS);
        }
        if (stageAge >= SHIFT_TICKS) {
            advance(STAGE_CHARGE);
        }
    }

    private void tickCharge(ServerLevel level) {
        if (stageAge == 1) {
            SunFx.noon(level, position(), radius());
        }
        // Scorch runs before the end check, so tick 60 still scorches before the switch to fire.
        if (stageAge % SCORCH_INTERVAL == 0) {
            scorch(level);
        }
        if (stageAge % 15 == 0) {
            SunFx.charging(level, position(), radius(), stageAge / (float) CHARGE_TICKS);
        }
        if (stageAge >= CHARGE_TICKS) {
            advance(STAGE_FIRE);
        }
    }

    private void tickFire(ServerLevel level) {
        if (stageAge == 1) {
            fire(level);
        }
        if (stageAge >= FIRE_TICKS) {
            advance(STAGE_AFTER);
        }
    }

    private void tickAfter(ServerLevel level) {
        // Aftermath effects play on ticks 1 through 24 only.
        if (stageAge <= 24) {
            SunFx.aftermath(level, position(), radius(), stageAge);
        }
        if (stageAge >= AFTER_TICKS) {
            discard();
        }
    }

    /**
     * Resets both the local and the synced age with the stage, so the next tick starts the new
     * stage at 1.
     */
    private void advance(int next) {
        entityData.set(DATA_STAGE, next);
        stageAge = 0;
        entityData.set(DATA_STAGE_AGE, 0);
    }

    /* ---------- damage ---------- */

    /** Continuous scorching inside the radius while the sun charges. */
    private void scorch(ServerLevel level) {
        Entity caster = caster(level);
        float r = radius();
        for (LivingEntity target : targets(level, r)) {
            double d = horizontal(target);
            // Linear from full at the centre to zero at the edge. With power 20 and a multiplier
            // of 1, the centre takes 1.8 per pass and half radius takes 0.9. Hits of 0.05 or less,
            // roughly the outer 3% of the radius, are skipped.
            float falloff = 1F - (float) (d / r);
            float amount = (float) (power * 0.09F * falloff * GsConfig.COMMON.damageMultiplier.get());
            if (amount <= 0.05F) {
                continue;
            }
            target.hurt(GsDamage.sunfall(level, caster), amount);
            target.igniteForSeconds(4);
        }
    }

    /** The burst when it is dropped. Big, once. */
    private void fire(ServerLevel level) {
        Entity caster = caster(level);
        float r = radius();
        int max = GsConfig.COMMON.maxTargets.get();
        int struck = 0;
        for (LivingEntity target : targets(level, r)) {
            // At most maxTargets are hit, in whatever order the entity query returns them. A cap
            // of 0 hits nobody, but the effects still play.
            if (struck >= max) {
                break;
            }
            struck++;
            double d = horizontal(target);
            // Falls from full at the centre to 32% at the edge. Power 20 with multiplier 1 gives
            // 84 at the centre and about 26.9 at the radius.
            float falloff = 1F - 0.68F * (float) (d / r);
            float amount = (float) (power * 4.2F * falloff * GsConfig.COMMON.damageMultiplier.get());

            // Clear the invulnerability window so the burst always lands.
            target.invulnerableTime = 0;
            target.hurt(GsDamage.sunfall(level, caster), amount);
            target.igniteForSeconds(10);

            // Knock them away from the centre, and upward.
            Vec3 out = target.position().subtract(position());
            // Floored at 0.1 to avoid dividing by zero. A target right at the centre gets little
            // or no sideways push but is still thrown up by 0.7.
            double len = Math.max(0.1, Math.sqrt(out.x * out.x + out.z * out.z));
            target.setDeltaMovement(target.getDeltaMovement().add(
                out.x / len * 0.9, 0.7, out.z / len * 0.9));
            // Marks the target so the changed velocity is sent to clients.
            target.hurtMarked = true;
        }

        SunFx.fired(level, position(), r);

        if (caster instanceof ServerPlayer player) {
            // Receives the number of targets struck, which is capped by maxTargets.
            GsAdvancements.sunfell(player, struck);
        }
    }

    /**
     * Every living entity the sun affects: a box reaching 6 blocks below and 24
     * above, filtered by {@link #affects}.
     */
    private List<LivingEntity> targets(ServerLevel level, float radius) {
        // A square box; affects() trims it to the circle of the radius.
        AABB box = new AABB(
            getX() - radius, getY() - 6, getZ() - radius,
            getX() + radius, getY() + 24, getZ() + radius
        );
        Entity caster = caster(level);
        return level.getEntitiesOfClass(LivingEntity.class, box,
            target -> affects(target, caster, radius));
    }

    /**
     * Who the sun may touch: living, not fire-immune entities within the horizontal
     * radius.
     *
     * <p>The caster, its allies and its own tamed pets are spared.</p>
     */
    private boolean affects(LivingEntity target, @Nullable Entity caster, float radius) {
        if (!target.isAlive() || target == caster || target.fireImmune()) {
            return false;
        }
        // With no loaded caster, allies and tamed pets are not spared.
        if (caster != null) {
            if (target.isAlliedTo(caster)) {
                return false;
            }
            if (target instanceof TamableAnimal pet && casterId != null
                && casterId.equals(pet.getOwnerUUID())) {
                return false;
            }
        }
        return horizontal(target) <= radius;
    }

    private double horizontal(Entity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    @Nullable
    private Entity caster(ServerLevel level) {
        // Null when no caster was recorded or no entity with that UUID is loaded in this level.
        return casterId == null ? null : level.getEntity(casterId);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // On a stage change, jump straight to the server's age instead of waiting for drift above
        // two ticks.
        if (level().isClientSide && (DATA_STAGE.equals(key)
                || DATA_STAGE_AGE.equals(key) && entityData.get(DATA_STAGE_AGE) == 0)) {
            stageAge = entityData.get(DATA_STAGE_AGE);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        release();
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        release();
        super.onRemovedFromLevel();
    }

    private void release() {
        // Guarded by counted, so repeated removals decrement the presence count only once.
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.SUN);
        }
    }

    /* ---------- persistence ---------- */

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Absent keys read as 0: a tag without Stage loads in shift, and one without Power loads
        // with zero power.
        entityData.set(DATA_STAGE, tag.getInt("Stage"));
        entityData.set(DATA_RADIUS, tag.contains("Radius") ? tag.getFloat("Radius") : 30F);
        entityData.set(DATA_ANGLE, tag.getFloat("SunAngle"));
        // Both copies of the age are restored so the server resumes from the saved tick and syncs
        // it out.
        stageAge = tag.getInt("StageAge");
        entityData.set(DATA_STAGE_AGE, stageAge);
        power = tag.getFloat("Power");
        casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Stage", stage());
        tag.putInt("StageAge", stageAge);
        tag.putFloat("Radius", radius());
        tag.putFloat("SunAngle", startAngle());
        tag.putFloat("Power", power);
        if (casterId != null) {
            tag.putUUID("Caster", casterId);
        }
    }

    /* ---------- flags ---------- */

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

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
        // Rendered out to 400 blocks.
        return distance < 400.0 * 400.0;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected boolean canRide(Entity entity) {
        return false;
    }
}
