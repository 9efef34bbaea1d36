package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.IceAgeParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.IceAgeFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.HashSet;
import java.util.Set;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * The Grand Sigil's full cast: THE ABSOLUTE ZERO.
 *
 * <pre>
 *   GATHER       (0–40 ticks)    the field gathers; the descent begins at its end
 *   STORM        (40–220 ticks)  the frost front walks out, chilling everything
 *                                inside, while shards land one by one
 *   THE STILL    (220–244 ticks) hostiles are drawn inward and held frozen
 *   THE SHATTER  (244 ticks)     the field breaks at once; frozen targets take more
 *   FADE         (244–300 ticks) the visuals clear, then the entity is discarded
 * </pre>
 *
 * <p>The cast registers its presence on the first tick and leaves on any removal.
 * The caster is held by id only.
 */
public class IceAgeEntity extends Entity {

    // --- timing, server ticks ---
    public static final int GATHER = 40;     // the field gathers before the storm
    /**
     * Spans 40 to 220 in absolute ticks; T_SHATTER is then 244 and LIFE is 300. Every phase check
     * in the tick compares against these sums, so changing one length shifts every later phase.
     */
    public static final int STORM = 180;    // the storm: chill pulses and shard landings
    public static final int ZERO = 24;     // the still before the shatter
    public static final int FADE = 56;     // after the shatter until the entity is discarded
    public static final int T_STORM = GATHER;
    public static final int T_ZERO = GATHER + STORM;
    public static final int T_SHATTER = T_ZERO + ZERO;
    public static final int LIFE = T_SHATTER + FADE;

    /** Field radius in blocks. */
    public static final float FIELD = 56f;
    /** Vertical reach of the field. */
    public static final float HEIGHT = 70f;
    /** Radius of the crown, just past the field. */
    public static final float CROWN = FIELD + 2f;

    // --- the shards ---
    public static final int SHARDS = 28;
    /**
     * With GATHER 40, shard i starts at 48 + 6i, so the last one (i = 27) starts at 210. It lands
     * at 220, exactly T_ZERO, so every shard lands inside the storm.
     */
    public static final int SHARD_EVERY = 6;
    public static final int SHARD_FALL = 10;
    public static final float SHARD_BURST = 6.5f;

    // Damage as fraction of the cast's power.
    public static final float CHILL_SHARE = 0.08f;   // per chill pulse
    public static final float SHARD_SHARE = 0.55f;   // per shard landing, at the centre
    public static final float SHATTER_SHARE = 1.6f;
    public static final float FROZEN_BONUS = 1.35f;  // shatter multiplier for fully frozen targets

    /**
     * The server writes age here each tick. The client snaps to it only when it drifts by more
     * than 2 ticks.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData.defineId(IceAgeEntity.class,
            EntityDataSerializers.INT);
    /**
     * Chosen on the server and synced, so the client's shardTarget and shardOrigin pick the same
     * spots the server strikes.
     */
    private static final EntityDataAccessor<Integer> DATA_SEED = SynchedEntityData.defineId(IceAgeEntity.class,
            EntityDataSerializers.INT);

    @Nullable private UUID casterId;
    /**
     * Used when the entity is built from its type alone, with no caster or power given.
     */
    private float power = 22f;
    private int age;
    private int kills;
    private boolean counted;
    private final Set<UUID> dead = new HashSet<>();

    public IceAgeEntity(EntityType<? extends IceAgeEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public IceAgeEntity(Level level, LivingEntity caster, Vec3 at, float power) {
        this(GsEntities.ICE_AGE.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
        // The seed must be set here, before spawning, for the client to see the same shard layout.
        entityData.set(DATA_SEED, level.random.nextInt());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_AGE, 0);
        builder.define(DATA_SEED, 0);
    }

    public float age(float partial) {
        return age + partial;
    }

    public int seed() {
        return entityData.get(DATA_SEED);
    }

    // The curves, shared by server and client so the visuals line up with the
    // damage. Inputs are ticks (with partials on the client); every curve clamps.

    /** 0..1: the dome over the field, falling away after the shatter. */
    public static float sky(float t) {
        // Reaches 1 at tick 40, the end of GATHER.
        if (t < T_SHATTER)
            return smooth(t / T_STORM);
        // Stays full until tick 250 and reaches 0 at 296, before LIFE ends at 300.
        return 1f - smooth((t - T_SHATTER - 6f) / 46f);
    }

    /** 0..1: the descent from the sky. */
    public static float descent(float t) {
        return smooth((t - 10f) / 46f);
    }

    /** 0..1: the still, reaching full strength at the shatter. */
    public static float zero(float t) {
        // Goes from 0 at tick 220 to 1 at tick 244, the shatter.
        return smooth((t - T_ZERO) / ZERO);
    }

    /** 0..1: the vortex, following the descent until the shatter. */
    public static float vortex(float t) {
        if (t >= T_SHATTER) return 0;
        return descent(t);
    }

    /** 0..1: the frost front. */
    public static float frost(float t) {
        // Reaches 1 at tick 76. The chill's reach reads this curve.
        return smooth((t - 6f) / 70f);
    }

    /** Opacity of the frost, fading out after the shatter. */
    public static float frostAlpha(float t) {
        if (t < T_SHATTER) return 1f;
        // Fades between tick 254 and tick 298.
        return 1f - smooth((t - T_SHATTER - 10f) / 44f);
    }

    /** Smoothstep, clamped to 0..1. */
    public static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    /** The shards, in one place: when shard {@code i} starts falling, and where. */
    public static int shardStart(int i) {
        return GATHER + 8 + i * SHARD_EVERY;
    }

    public static Vec3 shardTarget(int seed, int i) {
        // Deterministic in seed and i, so both sides agree without sending positions.
        RandomSource r = RandomSource.create(seed * 31L + i * 7919L);
        double a = r.nextDouble() * Math.PI * 2;
        // Taking the square root spreads landings evenly by area. The radius runs from 6.72 to
        // 51.52 blocks.
        double rad = FIELD * (0.12 + 0.8 * Math.sqrt(r.nextDouble()));
        return new Vec3(Math.cos(a) * rad, 0, Math.sin(a) * rad);
    }

    public static Vec3 shardOrigin(int seed, int i) {
        Vec3 p = shardTarget(seed, i);
        double a = Math.atan2(p.z, p.x) - 0.7;
        // The origin is turned 0.7 rad back from the target and kept within 46.4 blocks of the
        // centre.
        double rad = Math.min(FIELD - 9.6, p.horizontalDistance() * 0.6 + 12);
        return new Vec3(Math.cos(a) * rad, 72, Math.sin(a) * rad);
    }

    @Override
    public void tick() {
        long t0 = GsWatchdog.start();
        try { watchedTick(); }
        finally { GsWatchdog.end("IceAgeEntity.tick", t0); }
    }

    private void watchedTick() {
        super.tick();
        age++;
        // Pairs with remove, so enter and leave are each called at most once.
        if (!counted) {
            counted = true;
            GsPresence.enter(GsPresence.ICE_AGE);
        }

        if (level().isClientSide) {
            int served = entityData.get(DATA_AGE);
            // Small drift is left alone so the client keeps a smooth local count.
            if (Math.abs(served - age) > 2)
                age = served;
            if (FMLEnvironment.dist.isClient())
                IceAgeParticles.tick(this);
            return;
        }
        entityData.set(DATA_AGE, age);

        ServerLevel sl = (ServerLevel) level();
        Entity caster = casterId == null ? null : sl.getEntity(casterId);

        if (age == 1)
            IceAgeFx.gathers(sl, position());
        if (age == GATHER)
            IceAgeFx.descends(sl, position());

        // A howl every 40 ticks through the storm.
        if (age >= GATHER && age < T_ZERO && (age - GATHER) % 40 == 0)
            IceAgeFx.howls(sl, position(), age);

        // THE CHILL: a pulse every 10 ticks until the shatter.
        if (age >= GATHER && age < T_SHATTER && age % 10 == 0)
            chill(sl, caster);

        // The shards: shard i lands at shardStart(i) + SHARD_FALL.
        for (int i = 0; i < SHARDS; i++)
            if (age == shardStart(i) + SHARD_FALL)
                shard(sl, caster, i);

        // THE STILL: hostiles in the field are drawn inward and held frozen.
        if (age == T_ZERO)
            IceAgeFx.stills(sl, position());
        if (age > T_ZERO && age < T_SHATTER)
            draw(sl, caster);

        // THE SHATTER: the field breaks, once.
        if (age == T_SHATTER)
            shatter(sl, caster);
        // Reported shortly after the shatter, with the kill count.
        if (age == T_SHATTER + 2 && caster instanceof ServerPlayer sp)
            GsAdvancements.froze(sp, kills);

        if (age >= LIFE)
            discard();
    }

    // ---------------------------------------------------------------- the work

    private AABB box(float r) {
        // The box runs from 10 blocks below the centre to 60 blocks above it. It is square, so
        // callers trim it to a circle with inField.
        return new AABB(position(), position())
                .inflate(r, 0, r)
                .expandTowards(0, HEIGHT, 0)
                .move(0, -10, 0); // reach a little below the centre
    }

    private boolean inField(Entity e, float r) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * THE CHILL: every hostile inside the frost front is hurt, slowed, weakened
     * and rimed.
     */
    private void chill(ServerLevel level, @Nullable Entity caster) {
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        // The reach follows the frost front, never below 30% of the field.
        float front = FIELD * Math.max(0.3f, frost(age));
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(front),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            if (!inField(e, front))
                continue;
            hurt(level, caster, e, power * CHILL_SHARE * mult);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, true));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true));
            // Build up freeze, capped a little past the full-freeze threshold.
            e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 60, e.getTicksFrozen() + 50));
        }
    }

    /**
     * One shard landing: it strikes the ground and hurts and freezes hostiles
     * around the impact, less towards the edge of the burst.
     */
    private void shard(ServerLevel level, @Nullable Entity caster, int i) {
        Vec3 rel = shardTarget(seed(), i);
        double fx = getX() + rel.x, fz = getZ() + rel.z;
        // Land on the surface; if it is far from the cast's height, use that height instead.
        int gx = Mth.floor(fx), gz = Mth.floor(fz);
        double gy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz);
        // The heightmap can return a far surface over a cliff or void. Past 24 blocks of
        // difference, the shard lands at the cast's own height.
        if (Math.abs(gy - getY()) > 24)
            gy = getY();
        Vec3 impact = new Vec3(fx, gy, fz);

        IceAgeFx.lands(level, impact);

        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        double r = SHARD_BURST;
        AABB box = new AABB(impact, impact).inflate(r, 3.9, r);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            double d = e.position().distanceTo(impact);
            if (d > r)
                continue;
            // Resetting the timer means an earlier hit this tick, such as a chill pulse, does not
            // swallow this one.
            e.invulnerableTime = 0; // independent bursts; targets take every one
            // Damage falls from full at the impact to half at the burst edge. Example: with power
            // 22 and mult 1, that is 12.1 at the centre and 6.05 at 6.5 blocks.
            hurt(level, caster, e, power * SHARD_SHARE * mult * (float) (1 - d / r * 0.5));
            e.setTicksFrozen(Math.min(e.getTicksRequiredToFreeze() + 60, e.getTicksFrozen() + 80));
        }
    }

    /**
     * The pull during THE STILL: hostiles further than 3 blocks out are drawn
     * toward the centre, and all are slowed and kept fully frozen.
     */
    private void draw(ServerLevel level, @Nullable Entity caster) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(FIELD),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            if (!inField(e, FIELD))
                continue;
            Vec3 in = new Vec3(getX() - e.getX(), 0, getZ() - e.getZ());
            double d = in.length();
            if (d > 3) {
                in = in.scale(Math.min(0.35, d * 0.012) / d);
                // Halving the old motion keeps the pull from stacking up across the 23 ticks of
                // the still.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.5).add(in.x, 0, in.z));
                // Sends the changed motion to clients.
                e.hurtMarked = true;
            }
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 4, false, true));
            // Holds every target past the full-freeze threshold so the shatter's bonus applies.
            e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 40));
        }
    }

    /**
     * THE SHATTER: the field breaks, hostiles are knocked outward, and whoever
     * is fully frozen takes extra damage.
     */
    private void shatter(ServerLevel level, @Nullable Entity caster) {
        IceAgeFx.shatters(level, position());

        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        int cap = GsConfig.COMMON.maxTargets.get();
        int n = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(FIELD * 1.15f),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // Targets past maxTargets are skipped, not weighed by distance.
            if (d > FIELD * 1.15 || n >= cap)
                continue;
            n++;

            // Full damage within 33.6 blocks, then down to half at 64.4 blocks, the edge of the
            // search.
            float falloff = d <= FIELD * 0.6 ? 1f : (float) Mth.clampedLerp(1, 0.5, (d - FIELD * 0.6) / (FIELD * 0.55));
            // Read before the thaw below. Clearing freeze first would drop the bonus.
            float bonus = e.isFullyFrozen() ? FROZEN_BONUS : 1f;
            e.invulnerableTime = 0;
            hurt(level, caster, e, power * SHATTER_SHARE * mult * falloff * bonus);
            e.setTicksFrozen(0);

            Vec3 out = new Vec3(dx, 0, dz);
            // A target on the exact centre has no direction, so it is sent along +X.
            out = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
            e.push(out.x * 1.2, 0.5, out.z * 1.2);
            e.hurtMarked = true;
        }
    }

    /**
     * Hurts the target and counts each kill once, for the advancement.
     */
    private void hurt(ServerLevel level, @Nullable Entity caster, LivingEntity target, float amount) {
        // Counting only a target that was alive before the hit keeps kills on corpses from
        // counting.
        boolean alive = target.isAlive();
        // With the caster gone, the cast itself is named as the damage source.
        target.hurt(GsDamage.iceAge(level, caster == null ? this : caster), amount);
        // The dead set keeps a target from being counted twice.
        if (alive && !target.isAlive() && dead.add(target.getUUID())) kills++;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.ICE_AGE);
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.ICE_AGE); }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Nothing is saved, so a loaded cast is dropped at once.
        discard(); // never resume mid-cast after a reload
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // The cast stays visible out to 320 blocks.
        return d < 320 * 320;
    }
}
