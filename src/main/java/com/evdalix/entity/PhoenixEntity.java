/*
 * Drives a timed spell effect whose flight path depends only on tick age, a start offset, an entry
 * angle and a turn sign. The last three are synced to clients, so both sides can evaluate the same
 * path through at(). The server advances age each tick, publishes it through DATA_AGE, and at
 * fixed ages fires cues, body scorching, trail burns and one impact burst; clients match their
 * local age to the synced one and only spawn particles. Trail burns read a per-sample
 * ground-height table built once and cached. Kills from all damage paths are tallied for the
 * caster, and a presence counter is taken on the first tick and released on removal.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.PhoenixParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.PhoenixFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.HashSet;
import java.util.Set;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Grand Phoenix. It rises from the caster, circles the impact point twice leaving a burning
 * trail on the ground, climbs to an apex and dives into a fiery burst at the impact point.
 *
 * <p>The flight is a fixed function of age, so the server's damage checks and the client's
 * particles sample the same path.</p>
 */
public class PhoenixEntity extends Entity {

    // ---- timeline, ticks ------------------------------------------------------------------

    public static final int IGNITE = 24, ASCEND = 30, LAP = 72, CLIMB = 24, DIVE = 14, BURST = 56, FADE = 40;

    /**
     * Phase start ages come from the durations: T_ASCEND 24, T_CIRCLE 54, T_CLIMB 198 after two
     * 72-tick laps, T_DIVE 222, T_IMPACT 236, T_FADE 292 and LIFE 332. Changing any duration
     * shifts every later phase and the trail timing.
     */
    public static final int T_ASCEND  = IGNITE;
    public static final int T_CIRCLE  = T_ASCEND + ASCEND;
    public static final int T_CLIMB   = T_CIRCLE + 2 * LAP;
    public static final int T_DIVE    = T_CLIMB + CLIMB;
    public static final int T_IMPACT  = T_DIVE + DIVE;
    public static final int T_FADE    = T_IMPACT + BURST;
    public static final int LIFE      = T_FADE + FADE;

    // ---- flight ---------------------------------------------------------------------------

    public static final float OUTER  = 34;   // radius of the first lap
    public static final float INNER  = 20;   // radius the second lap tightens to
    public static final float HEIGHT = 26;   // circling height above the impact point
    public static final float APEX   = 58;   // height of the climb's high point
    public static final float BLAST  = 16;   // where the burst loses force
    public static final int   FALL   = 8;

    /** Trail half-width in blocks. */
    public static final float RING_HALF = 3.4F;

    /** Scorch reach around the bird's body, in blocks. */
    public static final float BODY_REACH = 11.0F;

    // ---- strike shares --------------------------------------------------------------------

    /** Fixed multipliers of {@code power} per consumer. */
    public static final float BURST_SHARE = 2.4F;
    public static final float RING_SHARE  = 0.14F;
    public static final float BODY_SHARE  = 0.35F;

    /**
     * 576 trail samples spread over the 144 circling ticks, one every quarter tick; floor() keeps
     * one ground height per sample and rings() may scan all of them for each target.
     */
    public static final int TRAIL = 24 * 24;

    /**
     * DATA_START, DATA_ENTRY and DATA_TURN are set in the constructor or on load, while DATA_AGE
     * is rewritten every server tick so clients can correct their age.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE    = SynchedEntityData.defineId(PhoenixEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> DATA_START = SynchedEntityData.defineId(PhoenixEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DATA_ENTRY    = SynchedEntityData.defineId(PhoenixEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TURN     = SynchedEntityData.defineId(PhoenixEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Null when the loaded tag had no caster; damage is then attributed to the phoenix itself.
     */
    @Nullable private UUID casterId;
    private float power = 21.0F;                 // server-only; clients never need it
    private int age;                             // local; resynced to DATA_AGE when it drifts
    /**
     * Number of distinct targets killed, saved with the entity and passed to the advancement check
     * at T_FADE.
     */
    private int kills;
    /**
     * True while this entity holds a presence slot; it is not saved, so a reloaded phoenix
     * registers again on its first tick.
     */
    private boolean counted;
    /**
     * UUIDs already counted in kills, so one target is never counted twice.
     */
    private final Set<UUID> burned = new HashSet<>();
    /**
     * Ground table filled on first use; it is not saved and is rebuilt after loading.
     */
    @Nullable private float[] floor;

    public PhoenixEntity(EntityType<? extends PhoenixEntity> type, Level level) {
        super(type, level);
        // The entity stays at the impact point and the bird is only an offset computed from age,
        // so collisions are turned off.
        this.noPhysics = true;
    }

    public PhoenixEntity(Level level, LivingEntity caster, Vec3 target, float power) {
        this(GsEntities.PHOENIX.get(), level);
        setPos(target.x, target.y, target.z);
        this.casterId = caster.getUUID();
        this.power = power;

        // The offset runs from the target to one block above the caster's feet, because every
        // position in at() is relative to the entity.
        Vec3 start = caster.position().add(0, 1, 0).subtract(target);
        entityData.set(DATA_START, new Vector3f((float) start.x, (float) start.y, (float) start.z));

        // Example: a caster 10 blocks east of the target (start.x 10, z 0) gives entry 0, so the
        // orbit begins on the caster's side. Within 2 blocks horizontally the caster's horizontal
        // facing from yaw is used instead, since Minecraft's look vector is (-sin yaw, cos yaw).
        double flat = Math.sqrt(start.x * start.x + start.z * start.z);
        float entry;
        if (flat > 2) {
            entry = (float) Math.atan2(start.z, start.x);
        } else {
            float yaw = caster.getYRot() * Mth.DEG_TO_RAD;
            entry = (float) Math.atan2(Mth.cos(yaw), -Mth.sin(yaw));
        }
        entityData.set(DATA_ENTRY, entry);
        Vec3 look = caster.getLookAngle();
        // The sign of this 2D cross product of look direction and start offset picks the orbit
        // direction; zero counts as +1.
        double side = look.x * (-start.z) + look.z * start.x;
        entityData.set(DATA_TURN, side >= 0 ? 1.0F : -1.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_AGE,   0);
        builder.define(DATA_START, new Vector3f(0, 1, 0));
        builder.define(DATA_ENTRY, 0.0F);
        builder.define(DATA_TURN,  1.0F);
    }

    public Vector3f start() { return entityData.get(DATA_START); }
    public float entry()    { return entityData.get(DATA_ENTRY); }
    public float turn()     { return entityData.get(DATA_TURN); }
    /**
     * Adds the render partial tick to the local age so clients can sample at() between ticks.
     */
    public float age(float partial) { return age + partial; }

    // ---- trajectory -----------------------------------------------------------------------

    public static float smooth(float u) {
        // Smoothstep: 0 at 0, 0.5 at 0.5 and 1 at 1, with zero slope at both ends; callers clamp u
        // to [0, 1] first.
        return u * u * (3 - 2 * u);
    }

    /** Time at which trail sample {@code i} is laid, spread evenly over the circling phase. */
    public static float trailTime(int i) {
        // Example: sample 0 is laid at 54.125 and sample 575 at 197.875, so index maps linearly
        // onto the orbit's parameter.
        return T_CIRCLE + (i + 0.5F) * (T_CLIMB - T_CIRCLE) / TRAIL;
    }

    /**
     * How hot trail {@code i} is burning at time {@code t} ticks, in [0, 1]. It catches 8 ticks
     * after the bird passes, and dies out over the fade.
     */
    public static float burning(int i, float t) {
        // Example: sample 0 at t = 65 gives lit 2.875 and heat about 0.48; full heat comes 14
        // ticks after the trail time, and the heat falls linearly to zero between ages 292 and
        // 332.
        float lit = t - trailTime(i) - 8;
        if (lit <= 0) return 0;
        float catching = Math.min(1, lit / 6);
        float dying = 1 - Mth.clamp((t - T_FADE) / FADE, 0, 1);
        return catching * dying;
    }

    /** Position <em>relative to this entity</em> at time {@code t} ticks. */
    public static Vector3f at(float t, Vector3f start, float entry, float turn) {
        // Each branch ends where the next begins: the rise stops 11.6 above start, which is the
        // next curve's p0, and hermite returns exactly p0 at u = 0 and p1 at u = 1.
        if (t < T_ASCEND) {
            float u = smooth(Mth.clamp(t / T_ASCEND, 0, 1));
            return new Vector3f(start).add(0, 0.6F + (HEIGHT - 15) * u, 0);
        }

        if (t < T_CIRCLE) {
            float u = (t - T_ASCEND) / ASCEND;
            Vector3f p0 = new Vector3f(start).add(0, 11.6F, 0);
            Vector3f m0 = new Vector3f(0, OUTER - 2, 0);
            Vector3f p1 = orbit(0, entry, turn);
            // orbitVelocity is per tick while the Hermite tangent is per unit u over ASCEND ticks,
            // so scaling by ASCEND joins the orbit at matching speed.
            Vector3f m1 = orbitVelocity(0, entry, turn).mul(ASCEND);
            return hermite(p0, m0, p1, m1, u);
        }

        if (t < T_CLIMB) {
            // u runs from 0 to 1 over the 144 circling ticks, the same mapping trailTime uses, so
            // trail sample i lies on the bird's path.
            return orbit((t - T_CIRCLE) / (T_CLIMB - T_CIRCLE), entry, turn);
        }

        if (t < T_DIVE) {
            float u = (t - T_CLIMB) / CLIMB;
            Vector3f p0 = orbit(1, entry, turn);
            // Leaves the orbit's end point along its velocity plus a strong upward push toward the
            // apex.
            Vector3f m0 = orbitVelocity(1, entry, turn).mul(21.599998F).add(0, HEIGHT + 10, 0);
            Vector3f p1 = apex(entry);
            // Arrival tangent points back toward the center line and upward.
            Vector3f m1 = new Vector3f(-Mth.cos(entry), 0, -Mth.sin(entry)).mul(6.0F).add(0, 6.0F, 0);
            return hermite(p0, m0, p1, m1, u);
        }

        // Clamped, so ages through the burst and fade hold the bird 0.6 above the impact point.
        float u = Mth.clamp((t - T_DIVE) / DIVE, 0, 1);
        Vector3f a = apex(entry);
        // Accelerating drop from the apex onto the impact point.
        float k = (float) Math.pow(u, 2.2);
        return new Vector3f(a).lerp(new Vector3f(0, 0.6F, 0), k);
    }

    /** The top of the climb, offset slightly toward the entry direction. */
    private static Vector3f apex(float entry) {
        return new Vector3f(Mth.cos(entry) * 8.0F, APEX, Mth.sin(entry) * 8.0F);
    }

    /** Two laps around the impact point, bobbing up and down three times. */
    public static Vector3f orbit(float u, float entry, float turn) {
        // Two full turns as u goes from 0 to 1, with turn setting the direction; at u = 1 the bob
        // term is 0, so the climb starts at HEIGHT.
        float a = entry + turn * Mth.TWO_PI * 2 * u;
        float r = radius(u);
        float bob = 2 * Mth.sin(u * Mth.TWO_PI * 3);
        return new Vector3f(Mth.cos(a) * r, HEIGHT + bob, Mth.sin(a) * r);
    }

    /** Outer radius for the first lap, then tightening to the inner radius. */
    public static float radius(float u) {
        // Example: u = 0.55 gives smooth(0.5) = 0.5 and radius 27; from u = 0.6 on the radius
        // stays 20, so the tightening takes about 14 ticks.
        if (u <= 0.5F) return OUTER;
        return Mth.lerp(smooth(Mth.clamp((u - 0.5F) / 0.1F, 0, 1)), OUTER, INNER);
    }

    private static Vector3f orbitVelocity(float u, float entry, float turn) {
        float a = entry + turn * Mth.TWO_PI * 2 * u;
        // 2π per LAP ticks equals the orbit's 4π over 144 ticks, so this is orbit()'s time
        // derivative when radius and bob are held constant.
        float w = turn * Mth.TWO_PI / LAP;
        float r = radius(u);
        return new Vector3f(-Mth.sin(a) * r * w, 0, Mth.cos(a) * r * w);
    }

    private static Vector3f hermite(Vector3f p0, Vector3f m0, Vector3f p1, Vector3f m1, float u) {
        // Cubic Hermite basis: the curve passes through p0 and p1 with tangents m0 and m1 measured
        // per whole u.
        float u2 = u * u, u3 = u2 * u;
        float h00 =  2 * u3 - 3 * u2 + 1;
        float h10 =      u3 - 2 * u2 + u;
        float h01 = -2 * u3 + 3 * u2;
        float h11 =      u3 -     u2;
        return new Vector3f(p0).mul(h00).add(new Vector3f(m0).mul(h10))
                .add(new Vector3f(p1).mul(h01)).add(new Vector3f(m1).mul(h11));
    }

    /** Ground height under each trail sample, relative to this entity; read once and cached. */
    public float[] floor() {
        // Filled on the first call; later calls return the same array even if blocks change
        // afterwards.
        if (floor == null) {
            float[] read = new float[TRAIL];
            Vector3f s = start();
            float e = entry(), turn = turn();
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int i = 0; i < TRAIL; i++) {
                Vector3f p = at(trailTime(i), s, e, turn);
                // Stored relative to getY() so rings() can compare them with target heights
                // measured the same way.
                read[i] = surface(level(), cursor, getX() + p.x, getY(), getZ() + p.z) - (float) getY();
            }
            floor = read;
        }
        return floor;
    }

    private static float surface(BlockGetter level, BlockPos.MutableBlockPos cursor,
                                 double x, double baseY, double z) {
        // Scans from 12 above to 20 below the base for the first solid block with open space above
        // and returns that block's top; if none is found it returns the base, a relative height of
        // 0.
        int col = Mth.floor(x), row = Mth.floor(z);
        int top = Mth.floor(baseY) + 12, bottom = Mth.floor(baseY) - 20;
        for (int y = top; y >= bottom; y--) {
            cursor.set(col, y, row);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) {
                cursor.set(col, y + 1, row);
                if (level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()) return y + 1;
            }
        }
        return (float) baseY;
    }

    // ---- tick -----------------------------------------------------------------------------

    @Override
    public void tick() {
        // The finally block ends the watchdog timing even if the tick throws.
        long started = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("PhoenixEntity.tick", started);
        }
    }

    private void watchedTick() {
        super.tick();
        // Registered on the first tick, so both new and reloaded phoenixes are counted on either
        // side.
        if (!counted) {
            counted = true;
            GsPresence.enter(GsPresence.PHOENIX);
        }
        // Incremented first, so the first tick sees age 1 and fires the ignite effect.
        age++;

        if (level().isClientSide) {
            int served = entityData.get(DATA_AGE);
            // A gap of up to 2 ticks is kept; a larger gap jumps to the server's age.
            if (Math.abs(served - age) > 2) age = served;   // drifted too far: resume where the server is
            // Particle code is reached only on a physical client, never on a dedicated server.
            if (FMLEnvironment.dist.isClient()) PhoenixParticles.tick(this);
            return;
        }
        entityData.set(DATA_AGE, age);

        ServerLevel level = (ServerLevel) level();
        Entity caster = casterId == null ? null : level.getEntity(casterId);
        Vector3f s = start();
        float e = entry(), turn = turn();
        // Absolute bird position for this tick, used by the cues and by scorch.
        Vec3 bird = position().add(vec(at(age, s, e, turn)));

        if (age == 1)          PhoenixFx.ignites(level, position().add(vec(s)));
        if (age == T_ASCEND)   PhoenixFx.cries(level, bird, 1.0F);
        if (age > T_ASCEND && age < T_IMPACT && age % 18 == 0) PhoenixFx.beats(level, bird, age);
        if (age == T_CIRCLE + LAP) PhoenixFx.cries(level, bird, 1.15F);
        if (age >= T_CIRCLE && age < T_FADE && age % 12 == 0) PhoenixFx.roars(level, position(), age);
        if (age == T_DIVE)     PhoenixFx.dives(level, bird);

        // Schedule: scorch runs at ages 30, 40 … 230, rings at 65, 75 … 305, and the burst once at
        // 236.
        if (age > T_ASCEND && age < T_IMPACT && age % 10 == 0) scorch(level, caster, bird);

        if (age >= T_CIRCLE + 8 && age < LIFE - 20 && age % 10 == 5) rings(level, caster);

        if (age == T_IMPACT)   burst(level, caster);
        if (age == T_IMPACT + 12) PhoenixFx.reborn(level, position().add(0, 4, 0));

        // Reported only if the caster is a player loaded in this level at that tick.
        if (age == T_FADE && caster instanceof ServerPlayer player) {
            GsAdvancements.reborn(player, kills);
        }
        if (age >= LIFE) discard();
    }

    /** Light scorch around the bird's body. */
    private void scorch(ServerLevel level, @Nullable Entity caster, Vec3 bird) {
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        // The box query is followed by a true sphere test against each target's box center.
        AABB box = new AABB(bird, bird).inflate(BODY_REACH);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            if (target.getBoundingBox().getCenter().distanceToSqr(bird) > BODY_REACH * BODY_REACH) continue;
            hurt(level, caster, target, power * BODY_SHARE * scale);
            target.igniteForSeconds(4);
        }
    }

    /**
     * Burns hostiles standing within a lit stretch of the trail, checked against the ground height
     * recorded there.
     */
    private void rings(ServerLevel level, @Nullable Entity caster) {
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        float[] ground = floor();
        Vector3f s = start();
        float e = entry(), turn = turn();
        float reach = 38.4F;
        AABB box = new AABB(getX() - reach, getY() - 20, getZ() - reach,
                            getX() + reach, getY() + 14, getZ() + reach);
        // cap limits targets damaged per pass; once it is reached the loop stops.
        int caught = 0, cap = GsConfig.COMMON.maxTargets.get();

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            if (caught >= cap) break;
            double tx = target.getX() - getX(), tz = target.getZ() - getZ();
            float ty = (float) (target.getY() - getY());
            boolean hit = false;
            // Samples are tried in order until one has heat of at least 0.3, lies within RING_HALF
            // horizontally, and has the target's feet between 2 below and 6 above its ground.
            for (int i = 0; i < TRAIL && !hit; i++) {
                // Heat 0.3 is reached about 9.8 ticks after a sample is laid.
                if (burning(i, age) < 0.3F) continue;
                Vector3f p = at(trailTime(i), s, e, turn);
                double dx = tx - p.x, dz = tz - p.z;
                hit = dx * dx + dz * dz < RING_HALF * RING_HALF
                    && ty > ground[i] - 2 && ty < ground[i] + 6;
            }
            if (!hit) continue;
            caught++;
            hurt(level, caster, target, power * RING_SHARE * scale);
            target.igniteForSeconds(5);
        }
    }

    /** The impact burst. Full damage within BLAST, linear falloff to the edge of its reach. */
    private void burst(ServerLevel level, @Nullable Entity caster) {
        float scale = GsConfig.COMMON.damageMultiplier.get().floatValue();
        Vec3 at = position().add(0, 0.6, 0);
        PhoenixFx.bursts(level, at);

        // Reach is 25.6. Example: a target 20.8 blocks away gets falloff 0.5, so with power 21 and
        // multiplier 1 it takes 25.2 damage, against 50.4 within 16 blocks.
        float reach = BLAST * 1.6F;
        AABB box = new AABB(at, at).inflate(reach);
        int cap = GsConfig.COMMON.maxTargets.get(), caught = 0;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            double d = target.getBoundingBox().getCenter().distanceTo(at);
            // Distance is measured from the box center; targets beyond reach or past the cap are
            // skipped.
            if (d > reach || caught >= cap) continue;
            caught++;

            float falloff = d <= BLAST ? 1 : (float) (1 - (d - BLAST) / (reach - BLAST));
            target.invulnerableTime = 0;   // clear i-frames left by earlier hits
            hurt(level, caster, target, power * BURST_SHARE * scale * falloff);
            target.igniteForSeconds(8);

            Vec3 push = target.position().subtract(at);
            Vec3 flat = new Vec3(push.x, 0, push.z);
            // A target centered exactly over the impact point has no horizontal direction, so it
            // is pushed along +x.
            flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
            target.push(flat.x * 2.0 * falloff, 0.9 * falloff, flat.z * 2.0 * falloff);
            // Marks the velocity change to be sent to the client.
            target.hurtMarked = true;
        }
    }

    /** Deals damage and counts each target killed by this phoenix once. */
    private void hurt(ServerLevel level, @Nullable Entity caster, LivingEntity target, float amount) {
        boolean alive = target.isAlive();
        // Damage is attributed to the caster when it is loaded, otherwise to this phoenix.
        target.hurt(GsDamage.phoenix(level, caster == null ? this : caster), amount);
        // A kill counts only when this hit turns a living target dead, and burned lets each UUID
        // count once.
        if (alive && !target.isAlive() && burned.add(target.getUUID())) kills++;
    }

    private static Vec3 vec(Vector3f v) { return new Vec3(v.x, v.y, v.z); }

    // ---- lifecycle ------------------------------------------------------------------------

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Both removal paths release the slot; the counted flag makes the second call do nothing.
        if (counted) {
            counted = false;
            GsPresence.leave(GsPresence.PHOENIX);
        }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.PHOENIX); }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Age is also pushed to DATA_AGE so clients resume at the same point; a missing Turn
        // defaults to 1 and a missing Caster leaves casterId null.
        age = tag.getInt("Age");
        entityData.set(DATA_AGE, age);
        power = tag.getFloat("Power");
        kills = tag.getInt("Kills");
        entityData.set(DATA_START, new Vector3f(tag.getFloat("StartX"), tag.getFloat("StartY"), tag.getFloat("StartZ")));
        entityData.set(DATA_ENTRY,  tag.getFloat("Entry"));
        entityData.set(DATA_TURN,   tag.contains("Turn") ? tag.getFloat("Turn") : 1.0F);
        casterId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes the keys read back above; floor and burned are not saved.
        tag.putInt("Age", age);
        tag.putFloat("Power", power);
        tag.putInt("Kills", kills);
        Vector3f s = start();
        tag.putFloat("StartX", s.x); tag.putFloat("StartY", s.y); tag.putFloat("StartZ", s.z);
        tag.putFloat("Entry", entry());
        tag.putFloat("Turn", turn());
        if (casterId != null) tag.putUUID("Caster", casterId);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity tracker) {
        return super.getAddEntityPacket(tracker);
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the phoenix renders within 256 blocks.
        return distance < 256 * 256;
    }

}
