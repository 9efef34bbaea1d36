package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.CleaveParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.CleaveFx;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * A slanted cut through the world along a line centred on this entity.
 *
 * <p>After focusing, the line cuts everything hostile near it, then opens
 * into a tear that pulls foes towards it and wounds those inside its mouth.
 * When it closes it snaps, hurting and throwing back everything close by,
 * then fades out.
 *
 * <p>{@link #age} drives every phase; the client follows the server's age.
 */
public class CleaveEntity extends Entity {

    /** Ticks spent focusing before the cut. */
    public static final int FOCUS = 20;

    /** Ticks between the cut and the tear starting to open. */
    public static final int SWEEP = 3;

    /** Ticks for the tear to open fully. */
    public static final int OPEN = 12;

    /**
     * Ticks the tear stays fully open before it starts to close.
     */
    public static final int HOLD = 48;

    /** Ticks for the tear to close. */
    public static final int CLOSE = 8;

    /** Ticks for the shut tear to fade out. */
    public static final int FADE = 30;

    // Phase boundaries, in ticks of age.
    public static final int T_CUT = FOCUS;
    /**
     * Worked: cut at 20, open at 23, hold at 35, close at 83, shut at 91 and end at 121, about six
     * seconds.
     */
    public static final int T_OPEN = FOCUS + SWEEP;
    public static final int T_HOLD = T_OPEN + OPEN;
    public static final int T_CLOSE = T_HOLD + HOLD;
    public static final int T_SHUT = T_CLOSE + CLOSE;
    public static final int LIFE = T_SHUT + FADE;

    /** Blocks along the line on each side of the centre. */
    public static final float HALF = 50f;

    /** Height of the line's centre above the entity. */
    public static final float RISE = 11f;

    /** Slope of the line, in radians. */
    public static final float SLANT = 0.26f;

    /**
     * Growth of the tear's search box. It must exceed the widest mouth, about 10.4 blocks.
     */
    public static final float WIDTH = 16f;
    /**
     * Reach of the cut from the line, before half the target's width is added.
     */
    public static final float CUT_REACH = 6f;
    /**
     * Radius of the pull, used both as the search box growth and as the distance cut-off.
     */
    public static final float PULL = 18f;

    /** Damage shares, multiplied by the caster's power. */
    public static final float CUT_SHARE = 3f;
    /**
     * With the default power of 22 and a multiplier of 1: the cut does 66, each tear 2.64, and the
     * snap 26.4 on the line down to 15.84 at 10 blocks.
     */
    public static final float TEAR_SHARE = 0.12f;
    public static final float SNAP_SHARE = 1.2f;

    /**
     * Age, heading and seed are synced so the client draws on the server's timeline and line.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE = SynchedEntityData
            .defineId(CleaveEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_HEADING = SynchedEntityData
            .defineId(CleaveEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_SEED = SynchedEntityData
            .defineId(CleaveEntity.class, EntityDataSerializers.INT);

    @Nullable
    private UUID casterId;
    /**
     * Only used when the entity is built by the type constructor.
     */
    private float power = 22f;
    private int age;
    private int kills;
    private boolean counted;
    /**
     * Victims already credited, so kills counts each target once.
     */
    private final Set<UUID> dead = new HashSet<>();

    public CleaveEntity(EntityType<? extends CleaveEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public CleaveEntity(Level level, LivingEntity caster, Vec3 centre, float heading, float power) {
        this(GsEntities.DIMENSION_CUT.get(), level);
        setPos(centre.x, centre.y, centre.z);
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_HEADING, heading);
        this.entityData.set(DATA_SEED, level.random.nextInt());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_AGE, 0);
        builder.define(DATA_HEADING, 0f);
        builder.define(DATA_SEED, 0);
    }

    // ---- the power curve, shared by rendering and fighting ------------------

    /** Continuous age, so nothing steps when the server's tick lands. */
    public float age(float partialTick) {
        return age + partialTick;
    }

    public float heading() {
        return entityData.get(DATA_HEADING);
    }

    public int seed() {
        return entityData.get(DATA_SEED);
    }

    /** A point along the line relative to the entity; {@code s} = -1 is one end, +1 the other. */
    public static Vec3 along(float heading, float s) {
        // Worked: the ends lie 50 blocks either side horizontally, at heights 11 ± 13.3 (tan 0.26
        // ≈ 0.266), so from about -2.3 to 24.3 above the entity.
        return new Vec3(
                Math.cos(heading) * HALF * s,
                RISE + Math.tan(SLANT) * HALF * s,
                Math.sin(heading) * HALF * s);
    }

    /** How far open the tear is at age {@code t}: 0 shut, about 1 open, with a slight wobble while it holds. */
    public static float open(float t) {
        if (t < T_OPEN) return 0f;
        if (t < T_CLOSE) {
            // Cubic ease-out over OPEN ticks. After that u stays 1 and only the ±5% wobble moves
            // the value, which can reach 1.05.
            float u = Mth.clamp((t - T_OPEN) / OPEN, 0f, 1f);
            float ease = 1f - (1f - u) * (1f - u) * (1f - u);
            return ease * (1f + 0.05f * Mth.sin((t - T_OPEN) * 0.25f));
        }
        float u = Mth.clamp((t - T_CLOSE) / CLOSE, 0f, 1f);
        // Cubic ease-in over CLOSE ticks, reaching 0 at T_SHUT and staying there.
        return 1f - u * u * u;
    }

    /** 1 at centre, 0 at the lips, never below. */
    public static float profile(float s) {
        // The max keeps pow from a negative base, which gives NaN for |s| > 1. Worked: s = 0.5
        // gives 0.75^0.7 ≈ 0.82.
        return (float) Math.pow(Math.max(0f, 1f - s * s), 0.7d);
    }

    /** How present the tear is in the world: forming, standing, gone. */
    public static float presence(float t) {
        // Rises over the focus ticks, holds 1 until T_SHUT, then falls to 0 at LIFE.
        if (t < T_SHUT) return smooth(t / FOCUS);
        return 1f - smooth((t - T_SHUT) / FADE);
    }

    public static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        // Smoothstep: flat at both ends, 0.5 at the midpoint.
        return u * u * (3f - 2f * u);
    }

    @Override
    public void tick() {
        long started = GsWatchdog.start();
        // The finally reports to the watchdog even when the tick throws.
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("CleaveEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();
        // Incremented first on both sides, so the first tick sees age 1.
        this.age++;
        // Entered once. remove leaves with the same argument.
        if (!counted) {
            counted = true;
            GsPresence.enter(GsPresence.CLEAVE);
        }

        if (level().isClientSide) {
            int served = this.entityData.get(DATA_AGE);
            // The client keeps its own count and snaps to the server's age only when drift exceeds
            // two ticks, so ordinary lag does not jerk the animation.
            if (Math.abs(served - age) > 2) this.age = served;
            if (FMLEnvironment.dist.isClient()) CleaveParticles.tick(this);
            return;
        }
        this.entityData.set(DATA_AGE, age);

        ServerLevel level = (ServerLevel) level();
        // The caster may be absent; everything below accepts null.
        Entity caster = casterId == null ? null : level.getEntity(casterId);

        if (age == 1) {
            CleaveFx.focuses(level, position().add(0, RISE, 0));
        }
        if (age == T_CUT) {
            CleaveFx.cuts(level, position().add(0, RISE, 0));
        }

        // Damage lands two ticks after the cut effects.
        if (age == T_CUT + 2) cut(level, caster);
        if (age == T_OPEN + 2) {
            CleaveFx.tears(level, position().add(0, RISE, 0));
        }

        // Runs for ages 24 to 82: pull on even ticks, tear at 30, 40 … 80 (six times), and hum at
        // 30 and 60.
        if (age > T_OPEN && age < T_CLOSE) {
            // Pull every other tick, tear every half second.
            if (age % 2 == 0) pull(level, caster);
            if (age % 10 == 0) tear(level, caster);
            if (age % 30 == 0) {
                CleaveFx.hums(level, position().add(0, RISE, 0));
            }
        }
        if (age == T_SHUT) snap(level, caster);
        // Two ticks after the snap, so its kills are already counted. Only player casters get the
        // advancement.
        if (age == T_SHUT + 2 && caster instanceof ServerPlayer player) {
            GsAdvancements.cleaved(player, kills);
        }

        if (age >= LIFE) discard();
    }

    // ---- the surgery --------------------------------------------------------

    /** Nearest point on the line: position along it from -1 to 1, distance, then x, y, z. */
    private double[] nearest(Vec3 p) {
        Vec3 a = position().add(along(heading(), -1f));
        Vec3 b = position().add(along(heading(), 1f));
        Vec3 ab = b.subtract(a);
        // Clamped to the segment, so points beyond an end measure to that end. The segment is
        // never zero length because HALF is fixed.
        double u = Mth.clamp(p.subtract(a).dot(ab) / ab.lengthSqr(), 0d, 1d);
        Vec3 q = a.add(ab.scale(u));
        return new double[] { u * 2d - 1d, p.distanceTo(q), q.x, q.y, q.z };
    }

    /**
     * An axis-aligned box around the whole segment, used as a coarse prefilter. Each caller still
     * tests the exact distance.
     */
    private AABB box(double grow) {
        Vec3 a = position().add(along(heading(), -1f));
        Vec3 b = position().add(along(heading(), 1f));
        return new AABB(a, b).inflate(grow);
    }

    private void cut(ServerLevel level, @Nullable Entity caster) {
        float scale = ((Number) GsConfig.COMMON.damageMultiplier.get()).floatValue();
        int cap = GsConfig.COMMON.maxTargets.get();
        int caught = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(8d),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            // Only targets within reach count towards the cap; those skipped below do not.
            if (caught >= cap) break;
            double[] n = nearest(e.getBoundingBox().getCenter());
            if (n[1] > CUT_REACH + e.getBbWidth() * 0.5d) continue;
            caught++;
            // Cleared so a target hurt moments before still takes the hit.
            e.invulnerableTime = 0;
            hurt(level, caster, e, power * CUT_SHARE * scale);
        }
    }

    private void pull(ServerLevel level, @Nullable Entity caster) {
        float k = open(age);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(PULL),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double[] n = nearest(c);
            // The box corners catch targets beyond PULL. Under 0.8 blocks the direction to the
            // line is unstable, so those targets are left alone.
            if (n[1] > PULL || n[1] < 0.8d) continue;
            Vec3 in = new Vec3(n[2], n[3], n[4]).subtract(c).normalize();
            // Worked, fully open: about 0.12 near the line and 0.048 at 18 blocks. Existing
            // velocity is damped to 80% first.
            double strength = 0.12d * k * (1d - (n[1] / PULL) * 0.6d);
            e.setDeltaMovement(e.getDeltaMovement().scale(0.8d).add(in.scale(strength)));
            e.hurtMarked = true;
            // Being dragged does not build up fall damage.
            e.fallDistance = 0f;
        }
    }

    private void tear(ServerLevel level, @Nullable Entity caster) {
        float scale = ((Number) GsConfig.COMMON.damageMultiplier.get()).floatValue();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(WIDTH),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            double[] n = nearest(e.getBoundingBox().getCenter());
            // Worked: 8 × profile × open + 2 gives about 10 blocks at the centre when fully open,
            // and 2 at the tips or when shut.
            float mouth = HALF * 0.16f * profile((float) n[0]) * open(age) + 2f;
            if (n[1] > mouth) continue;
            e.invulnerableTime = 0;
            hurt(level, caster, e, power * TEAR_SHARE * scale);
            // Slowness III for one second, not ambient, with particles.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 2, false, true));
        }
    }

    private void snap(ServerLevel level, @Nullable Entity caster) {
        CleaveFx.snaps(level, position().add(0, RISE, 0));
        float scale = ((Number) GsConfig.COMMON.damageMultiplier.get()).floatValue();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box(10d),
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            Vec3 c = e.getBoundingBox().getCenter();
            double[] n = nearest(c);
            if (n[1] > 10d) continue;
            e.invulnerableTime = 0;
            // Damage falls linearly from 100% on the line to 60% at 10 blocks.
            hurt(level, caster, e, power * SNAP_SHARE * scale * (float) (1d - 0.4d * n[1] / 10d));
            // Throw them horizontally away from the line, and up.
            Vec3 out = c.subtract(n[2], c.y, n[4]);
            // A target right on the line has no direction, so it is thrown towards +Z.
            out = out.lengthSqr() < 1e-4d ? new Vec3(0, 0, 1) : out.normalize();
            e.push(out.x * 1.3d, 0.5d, out.z * 1.3d);
            e.hurtMarked = true;
        }
    }

    private void hurt(ServerLevel level, @Nullable Entity caster, LivingEntity target, float amount) {
        // Only the blow that turns a living target dead counts, and the set stops a second count.
        // The caster is blamed, or the cut itself when there is none.
        boolean alive = target.isAlive();
        target.hurt(GsDamage.dimensionCut(
                level, caster == null ? this : caster), amount);
        if (alive && !target.isAlive() && dead.add(target.getUUID())) {
            kills++;
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // The flag makes leave run once, and only after enter.
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.CLEAVE);
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.CLEAVE); }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A cut never outlives a save: nothing is written, and loading one removes it.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener>
            getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override
    public boolean isPickable() {
        // Not hit by crosshair or ray picks.
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 320 blocks, squared.
        return distance < 102400.0;
    }
}
