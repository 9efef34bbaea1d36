package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.client.ArsenalParticles;
import com.evdalix.config.GsConfig;
import com.evdalix.fx.ArsenalFx;
import com.evdalix.registry.GsDamage;
import com.evdalix.registry.GsEntities;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A single flung sword of the Arsenal.
 *
 * <h3>State, not position</h3>
 * The blade's life is a small set of PHASES; only the phase, its age, the direction, the index and the
 * size are networked ({@link net.minecraft.network.syncher.EntityDataAccessor}s):
 * <pre>
 *   EMERGE  stretches out along its launch direction
 *   FLY     streaks at its target, homing
 *   STUCK   embedded; riding the body it struck, or standing in the ground
 *   FADE    shatters to nothing
 * </pre>
 * The server drives phase transitions and all the gameplay. The client renders from {@link #stateAge()},
 * keeping its own clock and snapping it to the server's when they drift apart.
 */
public class BladeEntity extends Entity {

    public static final int STATE_EMERGE = 0;
    public static final int STATE_FLY = 1;
    public static final int STATE_STUCK = 2;
    public static final int STATE_FADE = 3;

    /** Emerge duration of a standard blade. */
    public static final int EMERGE_TICKS = 9;
    /** Emerge duration of a colossus. */
    public static final int COLOSSUS_EMERGE = 26;
    /** Shatter duration. */
    public static final int FADE_TICKS = 14;

    /** Launch speed (blocks/tick). */
    private static final double START_SPEED = 0.6;
    /** Top speed (blocks/tick). */
    private static final double MAX_SPEED = 3.4;
    /** Acceleration per tick. */
    private static final double ACCEL = 0.28;

    /** Scale applied to a sword's base length. */
    public static final float SWORD = 2.2F;
    /** Size multiplier of the colossus. */
    public static final float COLOSSUS = 4.5F;
    /** Radius within which the colossus blast deals full damage. */
    public static final float COLOSSUS_BLAST = 11.0F;
    /** Damage multiplier of the colossus blast on the blade's power. */
    public static final float COLOSSUS_SHARE = 1.6F;

    /** Base homing turn per tick (radians); grows with flight time. */
    private static final double TURN = 0.16;
    private static final double TURN_MAX = 0.55;
    /** In-flight lifetime cap before it stops and shatters (server). */
    private static final int FLY_LIFE = 80;
    /** How long a blade that struck a body stays embedded. */
    private static final int STUCK_BODY = 12;
    /** How long one that found only ground stays before shattering. */
    private static final int STUCK_GROUND = 70;
    /** How long a grounded colossus stands before shattering. */
    private static final int STUCK_COLOSSUS = 110;
    /** Damage factor applied to a blade's power on a strike. */
    public static final float BLADE = 0.075F;

    private static final EntityDataAccessor<Vector3f> DATA_DIR =
            SynchedEntityData.defineId(BladeEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(BladeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STATE_AGE =
            SynchedEntityData.defineId(BladeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INDEX =
            SynchedEntityData.defineId(BladeEntity.class, EntityDataSerializers.INT);
    /** The size multiplier, synced to clients. */
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.defineId(BladeEntity.class, EntityDataSerializers.FLOAT);

    @Nullable private UUID casterId;
    /** The owner (server), told of each landing. */
    @Nullable private ArsenalEntity armoury;
    private int targetId = -1;     // -1 = fly the precomputed aim instead
    private Vec3 aim = Vec3.ZERO;  // fallback aim point
    private float power = 22.0F;   // per-blade damage
    private double speed;          // current speed (ramps to MAX)
    private int stateAge;          // ticks spent in the current state
    private boolean counted;       // has this blade been counted into GsPresence yet?
    @Nullable private Entity stuckTo;       // body we embedded in
    private Vec3 stuckOffset = Vec3.ZERO;   // our offset from it

    public BladeEntity(EntityType<? extends BladeEntity> type, Level level) {
        super(type, level);
        // Movement is done by setPos and collisions by the blade's own ray traces, so vanilla
        // physics is turned off.
        this.noPhysics = true;
    }

    /**
     * @param from   spawn position
     * @param aim    world point to fly toward when there is no living target
     * @param target specific body to home onto, or {@code null} for aim-point flight
     */
    public BladeEntity(Level level, ArsenalEntity armoury, Vec3 from, Vec3 dir, @Nullable LivingEntity target,
            Vec3 aim, float power, int index) {
        this(GsEntities.BLADE.get(), level);
        setPos(from.x, from.y, from.z);
        this.armoury = armoury;
        this.casterId = armoury.casterId();
        this.targetId = target == null ? -1 : target.getId();
        this.aim = aim;
        this.power = power;
        // Initial heading; steered toward the aim once flying.
        entityData.set(DATA_DIR, new Vector3f((float) dir.x, (float) dir.y, (float) dir.z));
        entityData.set(DATA_INDEX, index);
    }

    /**
     * The colossal greatsword: a single blade scaled to {@link #COLOSSUS}, launched from {@code from}
     * toward {@code aim}. It grounds on the first solid block and blasts the area around it.
     */
    public static BladeEntity colossus(Level level, ArsenalEntity armoury, Vec3 from, Vec3 aim, float power) {
        Vec3 dir = aim.subtract(from);
        // If aim and start coincide there is no direction to normalise, so the colossus drops
        // straight down.
        dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(0, -1, 0) : dir.normalize();
        // Index 1 gives base length 3.1, so a colossus reaches 3.1 × 2.2 × 4.5 ≈ 30.7 blocks.
        BladeEntity b = new BladeEntity(level, armoury, from, dir, null, aim, power, 1);
        b.entityData.set(DATA_SIZE, COLOSSUS);
        return b;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_DIR, new Vector3f(0, 0, 1));
        b.define(DATA_STATE, STATE_EMERGE);
        b.define(DATA_STATE_AGE, 0);
        b.define(DATA_INDEX, 0);
        b.define(DATA_SIZE, 1.0F);
    }

    /** This blade's size multiplier. */
    public float size() { return entityData.get(DATA_SIZE); }

    /** Whether this blade is a colossus (size above 1.5). */
    public boolean colossal() { return size() > 1.5F; }

    /**
     * A sword's base blade length for its index. Derived from the index alone, so client and server
     * compute it identically without syncing.
     */
    public static float length(int index) {
        // floorMod keeps negative indices within 0..2.
        return switch (Math.floorMod(index, 3)) {
            case 0 -> 2.5F;
            case 1 -> 3.1F;
            default -> 3.6F;
        };
    }

    /** The blade's full scaled length. */
    public float reach() { return length(index()) * SWORD * size(); }

    /** Emerge duration for the current size. */
    private int emergeTicks() { return colossal() ? COLOSSUS_EMERGE : EMERGE_TICKS; }

    public Vector3f dir() { return entityData.get(DATA_DIR); }

    public int state() { return entityData.get(DATA_STATE); }

    /** Ticks spent in the current state — the client's render clock. */
    public int stateAge() { return stateAge; }

    public int index() { return entityData.get(DATA_INDEX); }

    /** 1 while solid, easing to 0 over the fade. */
    public float solid(float partial) {
        if (state() != STATE_FADE) return 1F;
        // Partial ticks smooth the fade between ticks. The clamp holds the value in 0..1 if the
        // client clock overshoots.
        return 1F - Mth.clamp((stateAge() + partial) / (float) FADE_TICKS, 0F, 1F);
    }

    /** 0 as it starts to emerge, easing to 1 when fully drawn out. */
    public float drawn(float partial) {
        if (state() != STATE_EMERGE) return 1F;
        return Mth.clamp((stateAge() + partial) / (float) emergeTicks(), 0F, 1F);
    }

    @Override
    public void tick() {
        // The finally block makes the watchdog record the tick's end even if the tick throws.
        long start = GsWatchdog.start();
        try { watchedTick(); } finally {
            GsWatchdog.end("BladeEntity.tick", start); }
    }

    private void watchedTick() {
        super.tick();
        // The counted flag pairs each GsPresence.enter with exactly one leave, even if remove() runs
        // more than once.
        if (!counted) { counted = true; GsPresence.enter(GsPresence.BLADE); }
        if (level().isClientSide) {
            stateAge++;
            // Heal local clock drift from the server's authoritative one.
            int serverAge = entityData.get(DATA_STATE_AGE);
            // Local ticks keep rendering smooth. The synced age overrides them only when the two
            // differ by more than 2 ticks.
            if (Math.abs(serverAge - stateAge) > 2) stateAge = serverAge;
            // Client-side trail particles.
            if (FMLEnvironment.dist.isClient()) ArsenalParticles.blade(this);
            return;
        }

        // --- server: advance the state machine ---
        stateAge++;
        entityData.set(DATA_STATE_AGE, stateAge);
        // Only the server reaches this point, so the level is a ServerLevel.
        ServerLevel sl = (ServerLevel) level();

        switch (state()) {
            case STATE_EMERGE -> {
                // Stretch out along the launch direction.
                Vector3f d = dir();
                // Over the whole emerge the blade advances exactly its reach. Index 0 at size 1
                // has reach 5.5, so it moves about 0.61 per tick across 9 ticks.
                double rise = reach() / emergeTicks();
                setPos(getX() + d.x * rise, getY() + d.y * rise, getZ() + d.z * rise);
                if (stateAge >= emergeTicks()) {
                    speed = colossal() ? 0.2 : START_SPEED;
                    to(STATE_FLY);
                }
            }
            case STATE_FLY -> {
                fly(sl);
                // fly() may already have moved it to STUCK. That resets the age, but the state
                // check keeps the lifetime cap tied to flight alone.
                if (state() == STATE_FLY && stateAge >= FLY_LIFE) to(STATE_FADE);
            }
            case STATE_STUCK -> {
                if (stuckTo != null) {
                    // A dead or removed host ends the embed at once; returning skips the dwell
                    // check for this tick.
                    if (!stuckTo.isAlive() || stuckTo.isRemoved()) { to(STATE_FADE); return; }
                    Vec3 p = stuckTo.position().add(stuckOffset);
                    setPos(p.x, p.y, p.z);
                }
                // Dwell time is 12 ticks on a body, 110 for a grounded colossus and 70 for a
                // grounded sword.
                int dwell = stuckTo != null ? STUCK_BODY : (colossal() ? STUCK_COLOSSUS : STUCK_GROUND);
                if (stateAge >= dwell) to(STATE_FADE);
            }
            default -> {  // STATE_FADE
                if (stateAge >= FADE_TICKS) discard();
            }
        }
    }

    private void fly(ServerLevel sl) {
        Entity t = targetId < 0 ? null : sl.getEntity(targetId);
        // While the target lives the aim tracks its box centre. Once it dies or is gone, the last
        // centre seen stays the aim.
        if (t instanceof LivingEntity le && le.isAlive()) aim = le.getBoundingBox().getCenter();

        Vector3f d = dir();
        Vec3 cur = new Vec3(d.x, d.y, d.z);
        Vec3 wantDir = aim.subtract(position());
        if (wantDir.lengthSqr() > 1.0e-4) {
            wantDir = wantDir.normalize();
            // Turn allowance grows by 0.03 rad per flying tick, from 0.16 at age 0 to the 0.55 cap
            // at age 13.
            double turn = Math.min(TURN_MAX, TURN + 0.03 * stateAge);
            // The dot product is clamped because float rounding can push it just past ±1, and acos
            // would then return NaN.
            double ang = Math.acos(Mth.clamp(cur.dot(wantDir), -1.0, 1.0));
            // When within the turn allowance, it snaps straight onto the target; otherwise it
            // blends the two unit vectors by turn/ang and renormalises.
            if (ang <= turn) cur = wantDir;
            else cur = cur.scale(1 - turn / ang).add(wantDir.scale(turn / ang)).normalize();
        }
        // Speed rises before the step is taken, so the first step is 0.88 for a sword (0.6 +
        // 0.28). It reaches 3.4 after 10 ticks; a colossus starting at 0.2 reaches it after 12.
        speed = Math.min(MAX_SPEED, speed + ACCEL);

        entityData.set(DATA_DIR, new Vector3f((float) cur.x, (float) cur.y, (float) cur.z));
        Vec3 from = position();
        Vec3 to = from.add(cur.scale(speed));

        // Ray-trace this step's path against blocks.
        BlockHitResult blockHit = sl.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // On a miss the block distance is MAX_VALUE, so any body on the path can win. On a hit,
        // only bodies strictly nearer than the block are struck.
        double blockDistSq = blockHit.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : from.distanceToSqr(blockHit.getLocation());
        Entity caster = casterId == null ? null : sl.getEntity(casterId);

        if (colossal()) {
            // The colossus ignores bodies in flight: it grounds on anything solid, blasts the area and
            // stands there for STUCK_COLOSSUS before it fades.
            if (blockHit.getType() != HitResult.Type.MISS) {
                // A grounded colossus rests 2.6 past the hit point, a grounded sword 1.6 (below)
                // and an embedded one 1.0.
                Vec3 rest = blockHit.getLocation().add(cur.scale(2.6));
                setPos(rest.x, rest.y, rest.z);
                // A null stuckTo marks a ground dwell; the STUCK phase then neither follows a body
                // nor fades on a body's death.
                stuckTo = null; // a colossus stands on its own
                impact(sl, blockHit.getLocation(), caster);
                to(STATE_STUCK);
            } else {
                setPos(to.x, to.y, to.z);
            }
            return;
        }

        // Nearest hostile body whose inflated box the step crosses before any block.
        LivingEntity hit = null;
        Vec3 hitAt = null;
        double bestSq = blockDistSq;
        // The wide query only gathers candidates; the real test is the 0.7-inflated box clipped
        // against this step's segment.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.8),
                e -> ArsenalEntity.hostile(e, caster, casterId))) {
            Optional<Vec3> clipped = e.getBoundingBox().inflate(0.7).clip(from, to);
            if (clipped.isPresent()) {
                double dsq = from.distanceToSqr(clipped.get());
                if (dsq < bestSq) { bestSq = dsq; hit = e; hitAt = clipped.get(); }
            }
        }

        if (hit != null) {
            strike(sl, hit, hitAt, cur, caster);
        } else if (blockHit.getType() != HitResult.Type.MISS) {
            // Didn't find a body: embed in the ground.
            Vec3 rest = blockHit.getLocation().add(cur.scale(1.6));
            setPos(rest.x, rest.y, rest.z);
            stuckTo = null;
            ArsenalFx.ground(sl, blockHit.getLocation(), index());
            to(STATE_STUCK);
        } else {
            setPos(to.x, to.y, to.z);
        }
    }

    private void strike(ServerLevel sl, LivingEntity hit, Vec3 at, Vec3 d, @Nullable Entity caster) {
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        // Clearing invulnerability frames lets every blade of a volley land its damage, not just
        // the first.
        hit.invulnerableTime = 0; // flurry: each blade counts, don't iframe the volley
        // With the default power of 22 and a multiplier of 1, one strike deals 1.65.
        hit.hurt(GsDamage.thousandBlades(sl, caster), power * 0.075F * mult);
        hit.push(d.x * 0.28, 0.06, d.z * 0.28);
        hit.hurtMarked = true;

        // Embed: ride the body at the hit point until it shatters.
        Vec3 anchor = at.add(d.scale(1.0));
        stuckTo = hit;
        // The offset is taken from the body's position, so the STUCK phase can carry the blade
        // along as the body moves.
        stuckOffset = anchor.subtract(hit.position());
        setPos(anchor.x, anchor.y, anchor.z);
        ArsenalFx.hit(sl, at, index());
        // Report the landing to the owner.
        if (armoury != null && !armoury.isRemoved()) armoury.landed();
        to(STATE_STUCK);
    }

    /**
     * The colossus landing blast: full damage ({@link #COLOSSUS_SHARE} of the power) within 11 blocks,
     * falling off linearly to the edge of the blast, and a knockback outward; capped at the configured
     * maximum number of targets.
     */
    private void impact(ServerLevel sl, Vec3 at, @Nullable Entity caster) {
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        float arm = 16.5F;
        int budget = GsConfig.COMMON.maxTargets.get();
        int struck = 0;
        // Arrival effect.
        ArsenalFx.colossus(sl, at);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(arm),
                e -> ArsenalEntity.hostile(e, caster, casterId))) {
            double dist = e.position().distanceTo(at);
            // The distance test trims the cubic query to a sphere. Once the budget is spent the
            // remaining candidates are skipped, in the order the query returned them; a budget of
            // 0 strikes nothing.
            if (dist > arm || struck >= budget) continue;
            struck++;
            // Full damage within 11 blocks, then linear falloff to 0 at 16.5. At 13.75 blocks the
            // factor is 0.5, so power 22 at multiplier 1 deals 35.2 × 0.5 = 17.6.
            float fall = dist <= COLOSSUS_BLAST ? 1.0F
                    : (float) (1D - (dist - COLOSSUS_BLAST) / (arm - COLOSSUS_BLAST));
            e.invulnerableTime = 0;
            e.hurt(GsDamage.thousandBlades(sl, caster), power * COLOSSUS_SHARE * mult * fall);
            Vec3 out = e.position().subtract(at);
            // Knockback is horizontal only. A body exactly at the blast point is pushed along +x
            // rather than normalising a zero vector.
            out = new Vec3(out.x, 0, out.z);
            out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
            e.push(out.x * 1.8 * fall, 0.8 * fall, out.z * 1.8 * fall);
            e.hurtMarked = true;
        }
    }

    private void to(int state) {
        entityData.set(DATA_STATE, state);
        // The age is reset locally and in synced data together, so the server and client clocks
        // restart at the same point.
        stateAge = 0;
        entityData.set(DATA_STATE_AGE, 0);
    }

    @Override
    public void remove(RemovalReason reason) {
        if (counted) { counted = false; GsPresence.leave(GsPresence.BLADE); }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.BLADE); }
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (level().isClientSide && DATA_STATE.equals(key)) {
            // A phase change restarts the client clock at 0; the synced age arrives after the state,
            // so it still holds the previous phase's age here.
            stateAge = 0; // phase just began — render clock resets, locally
        }
    }

    // --- never saved; not pickable, pushable, collidable or attackable ---

    @Override protected void readAdditionalSaveData(CompoundTag tag) { discard(); }
    /**
     * Nothing is written. Reading a save discards the blade, so blades never outlive a reload.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override protected boolean canRide(Entity vehicle) { return false; }
    /**
     * Rendered only within 192 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double dist) { return dist < 192 * 192; }
    @Override public boolean isAttackable() { return false; }
}
