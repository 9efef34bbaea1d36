/*
 * Runs a timed rite around the caster: it binds nearby hostiles, drains them every half beat while
 * healing the caster, strikes them hard at the snap, then grants the caster effects scaled by the
 * total drained and shoves nearby hostiles away before discarding itself. All gameplay runs in the
 * server tick. The client only keeps its own age, corrected from a synced value, and reads the
 * synced caster id and bound list for visuals. The static curve functions take a fractional tick,
 * so rendering can follow the same timeline. Presence is entered on the first tick and left once
 * on removal.
 */
package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.registry.GsEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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

import org.jetbrains.annotations.Nullable;

/**
 * Crimson Threads. A rite, not a projectile - the arte's solemn finish.
 */
public class ThreadsEntity extends Entity {

    // --- timings ----------------------------------------------------------------
    /** Phase lengths, in ticks. */
    public static final int RISE     = 30;   // root writhes up, beads gather at the heart
    public static final int BIND     = 16;   // threads bind; nothing yet
    public static final int DRAIN    = 160;  // eight beats of draining and feeding
    public static final int COLLAPSE = 24;   // the snap
    public static final int FADE     = 36;   // recovery

    public static final int T_BIND   = RISE;                 // 30
    public static final int T_DRAIN  = RISE + BIND;          // 46
    public static final int T_SNAP   = T_DRAIN + DRAIN;      // 206
    public static final int T_END    = T_SNAP + COLLAPSE;    // 230
    /**
     * The entity discards itself once age reaches this, so the rite lasts 266 ticks.
     */
    public static final int LIFE     = T_END + FADE;         // 266

    // --- tuning -----------------------------------------------------------------
    /** Heartbeat period, in ticks. */
    public static final int   BEAT          = DRAIN / 8;     // 20 ticks
    /**
     * The bind box is 24 tall and only gives candidates, so bind also checks straight-line
     * distance. Bound targets are dropped only past 1.5 times this, which is 60 blocks.
     */
    public static final float REACH         = 40f;           // binds hostiles in this range
    public static final float HEIGHT        = 34f;           // height of the heart above the root
    /**
     * Example with power 20, multiplier 1 and five bound targets: crowd is 1 + 0.04 × 5 = 1.2, so
     * each hit deals 20 × 0.15 × 1.2 = 3.6. At 15 or more targets crowd stops at 1.6, giving 4.8.
     */
    public static final float DRAIN_SHARE   = 0.15f;         // of power, per drain tick, scaled by crowd
    public static final float CROWD_BONUS   = 0.04f;         // extra per bound enemy, capped
    public static final int   CROWD         = 15;            // past this the bonus no longer grows
    public static final float HEAL_RATIO    = 0.35f;         // of damage dealt, fed to the caster
    /**
     * With power 20, a target that lost 12 health to draining takes 24 + 12 × 0.3 = 27.6 at the
     * snap.
     */
    public static final float SNAP_SHARE    = 1.2f;          // of power, at the collapse
    public static final float SNAP_RETURN   = 0.3f;          // of drained damage, returned at snap

    /**
     * The server writes its age here every tick so the client can correct drift.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.defineId(ThreadsEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the caster's network id for the client; -1 means none is known.
     */
    private static final EntityDataAccessor<Integer> DATA_CASTER =
            SynchedEntityData.defineId(ThreadsEntity.class, EntityDataSerializers.INT);
    /**
     * Holds two parallel int arrays, "ids" and "at", rebuilt by sync.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_BOUND =
            SynchedEntityData.defineId(ThreadsEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Null when built by the type constructor. Otherwise it is used to look up the caster each
     * tick and in the hostility test.
     */
    @Nullable private UUID casterId;
    private float power = 20f;
    private int age;
    /**
     * Raised only by hurt, at most once per target UUID.
     */
    private int kills;
    private boolean counted;
    private float drunk;                                  // drained so far, feeds the absorption

    private final Set<UUID> dead = new HashSet<>();       // already paid in kills
    /** Bound targets (entity id -> tick bound), in bind order. Synced to the client. */
    private final Map<Integer, Integer> boundAt = new LinkedHashMap<>();
    /** Damage each target has actually given - feeds the snap's taken-return. */
    private final Map<Integer, Float> given = new HashMap<>();

    /**
     * The type-level constructor leaves power at 20 and no caster set.
     */
    public ThreadsEntity(EntityType<? extends ThreadsEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Stores both the UUID, for server lookups across ticks, and the network id, for the client.
     */
    public ThreadsEntity(Level level, LivingEntity caster, float power) {
        this(GsEntities.CRIMSON_THREADS.get(), level);
        setPos(caster.getX(), caster.getY(), caster.getZ());
        this.casterId = caster.getUUID();
        this.power = power;
        this.entityData.set(DATA_CASTER, caster.getId());
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_AGE, 0);
        b.define(DATA_CASTER, -1);
        b.define(DATA_BOUND, new CompoundTag());
    }

    // --- synced view for the client ----------------------------------------------

    public float age(float partial) { return age + partial; }
    public int casterEntityId() { return entityData.get(DATA_CASTER); }
    public int[] boundIds() { return entityData.get(DATA_BOUND).getIntArray("ids"); }
    /** The tick each bound target was bound, parallel to {@link #boundIds}. */
    public int[] boundTicks() { return entityData.get(DATA_BOUND).getIntArray("at"); }

    /**
     * The heartbeat, as a 0..1 pulse. A sharp thump and its echo, not a sine.
     */
    public static float beat(float t) {
        // For non-negative t, ph lies in [0, 1) across one beat. The thump has peaks at both 0 and
        // 1 so it wraps over the beat boundary. At ph 0 the result is about 1, and at ph 0.2 the
        // echo alone gives about 0.6.
        float ph = (t % BEAT) / BEAT;
        float thump = (float) Math.exp(-Math.pow(ph / 0.06, 2.0))
                        + (float) Math.exp(-Math.pow((ph - 1f) / 0.06, 2.0));
        float echo = 0.6f * (float) Math.exp(-Math.pow((ph - 0.2f) / 0.06, 2.0));
        return Math.min(1f, thump + echo);
    }

    /**
     * Size of the heart over time: gathers during the rise, swells through the drain,
     * then shrinks back during the collapse.
     */
    public static float heart(float t) {
        // Gather reaches 9 at tick 30. Swell stays 0 until tick 46 and adds up to 5 by tick 206.
        // After the snap the size falls from 14.3 to 0.3 by tick 230.
        if (t < T_SNAP) {
            float gather = smooth(t / (float) RISE);
            float swell = smooth((t - T_DRAIN) / (float) DRAIN);
            return 9f * gather + 5f * swell;
        }
        return 14f * (1f - smooth((t - T_SNAP) / (float) COLLAPSE)) + 0.3f;
    }

    /**
     * The downward stroke during the snap, easing in quadratically.
     */
    public static float descent(float t) {
        // u goes from 0 at tick 206 to 1 at tick 230. At tick 218 u is 0.5, so the result is 0.25.
        float u = Mth.clamp((t - T_SNAP) / (float) COLLAPSE, 0f, 1f);
        return u * u;
    }

    /** 1 while present, 0 once recovered. */
    public static float presence(float t) {
        // Ramps from 0 to 1 over the first 30 ticks, holds 1 until tick 230, then falls to 0 by
        // tick 266.
        if (t < T_END) return smooth(t / (float) RISE);
        return 1f - smooth((t - T_END) / (float) FADE);
    }

    /**
     * Smoothstep 3u² − 2u³, clamped: 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    public static float smooth(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    // --- server tick ---------------------------------------------------------------

    @Override public void tick() { long t0 = com.evdalix.GsWatchdog.start(); try { watchedTick(); } finally { com.evdalix.GsWatchdog.end("ThreadsEntity.tick", t0); } }

    /**
     * Age is raised before any phase check, so the first tick sees age 1 and starts the rise
     * effect.
     */
    private void watchedTick() {
        super.tick();
        age++;
        // Entered once per entity. The flag makes the matching leave run exactly once.
        if (!counted) { counted = true; GsPresence.enter(GsPresence.THREADS); }

        // the client runs its own age, corrected when it drifts from the server's
        if (level().isClientSide) {
            // The client only snaps to the server's age when it is more than 2 ticks off;
            // otherwise it keeps counting locally.
            int served = entityData.get(DATA_AGE);
            if (Math.abs(served - age) > 2) age = served;
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
                com.evdalix.client.ThreadsParticles.tick(this);
            }
            // The client stops here and runs no gameplay.
            return;
        }
        entityData.set(DATA_AGE, age);

        ServerLevel sl = (ServerLevel) level();
        // The caster may not resolve. Later steps then get null and hurt credits the damage to
        // this entity.
        Entity caster = casterId == null ? null : sl.getEntity(casterId);
        // Refreshes the synced id whenever the resolved caster's network id differs from the
        // stored one.
        if (caster != null && caster.getId() != entityData.get(DATA_CASTER)) {
            entityData.set(DATA_CASTER, caster.getId());
        }
        Vec3 heart = position().add(0, HEIGHT, 0);

        if (age == 1) com.evdalix.fx.ThreadsFx.rises(sl, position());
        // Heartbeat effects fire at ticks 20, 40 and on up to 200.
        if (age >= 15 && age < T_SNAP && age % BEAT == 0) {
            com.evdalix.fx.ThreadsFx.beats(sl, heart, boundAt.size());
        }

        // Binds at tick 30, then every 20 ticks from 50 to 170; tick 190 fails the below-186
        // check.
        if (age == T_BIND || (age > T_BIND && age < T_SNAP - BEAT && (age - T_BIND) % BEAT == 0)) {
            bind(sl, caster);
        }
        // Drains at ticks 46, 56 and on up to 196, which makes 16 hits.
        if (age >= T_DRAIN && age < T_SNAP && (age - T_DRAIN) % (BEAT / 2) == 0) {
            drain(sl, caster);
        }
        // The snap comes at tick 206, the take-in at 230, and the advancement check two ticks
        // later.
        if (age == T_SNAP) snap(sl, caster);
        if (age == T_END) takeIn(sl, caster);
        if (age == T_END + 2 && caster instanceof ServerPlayer sp) {
            com.evdalix.event.GsAdvancements.bledDry(sp, kills);
        }
        if (age >= LIFE) discard();
    }

    /**
     * Adds hostiles in reach up to the configured cap, stamping each with the current age. Clients
     * are synced only if something new was bound.
     */
    private void bind(ServerLevel sl, @Nullable Entity caster) {
        int cap = com.evdalix.config.GsConfig.COMMON.maxTargets.get();
        // The box reaches 40 blocks out horizontally and 24 vertically on each side.
        AABB box = new AABB(position(), position()).inflate(REACH, 24, REACH);
        int added = 0;
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box,
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            // The cap counts targets already bound, so once it is full, later binds add nothing
            // until bound() prunes some.
            if (boundAt.size() >= cap) break;
            if (boundAt.containsKey(e.getId())) continue;
            if (e.position().distanceTo(position()) > REACH) continue;
            boundAt.put(e.getId(), age);
            added++;
        }
        if (added > 0) {
            com.evdalix.fx.ThreadsFx.binds(sl, position().add(0, HEIGHT, 0), added);
            sync();
        }
    }

    /**
     * Removes entries whose entity is missing, dead, not living, or 60 or more blocks away, and
     * returns the survivors in bind order. It syncs only when something was removed.
     */
    private List<LivingEntity> bound(ServerLevel sl) {
        List<LivingEntity> out = new ArrayList<>();
        boolean changed = false;
        for (var it = boundAt.entrySet().iterator(); it.hasNext();) {
            Entity e = sl.getEntity(it.next().getKey());
            if (!(e instanceof LivingEntity le) || !le.isAlive() || e.position().distanceTo(position()) >= REACH * 1.5f) {
                it.remove();
                changed = true;
                continue;
            }
            out.add(le);
        }
        if (changed) sync();
        return out;
    }

    /**
     * Both arrays are taken from the same LinkedHashMap, so they stay parallel and in bind order.
     */
    private void sync() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("ids", boundAt.keySet().stream().mapToInt(Integer::intValue).toArray());
        tag.putIntArray("at", boundAt.values().stream().mapToInt(Integer::intValue).toArray());
        entityData.set(DATA_BOUND, tag);
    }

    private void drain(ServerLevel sl, @Nullable Entity caster) {
        float scale = com.evdalix.config.GsConfig.COMMON.damageMultiplier.get().floatValue();
        List<LivingEntity> targets = bound(sl);
        float crowd = 1f + CROWD_BONUS * Math.min(CROWD, targets.size());
        float total = 0f;
        for (LivingEntity e : targets) {
            float before = e.getHealth();
            e.invulnerableTime = 0;                        // drain hits land every half beat
            hurt(sl, caster, e, power * DRAIN_SHARE * crowd * scale);
            // Damage is measured as the actual health lost, so reduced or overkill damage counts
            // only what was really removed. A gain clamps to 0.
            float took = Math.max(0f, before - e.getHealth());
            total += took;
            // Stored per entity id for the snap's return bonus.
            given.merge(e.getId(), took, Float::sum);
            // pinned in place, shaky, weaker at the source
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, BEAT + 10, 2, false, true));
            // The 30-tick duration outlasts the 10-tick gap between drains, so the effects hold
            // until draining ends.
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BEAT + 10, 1, false, true));
        }
        // The running total across every drain decides the take-in rewards.
        drunk += total;
        // Example with power 20: a drain taking 18 in total heals 6.3, and the heal never exceeds
        // 10.
        if (caster instanceof LivingEntity le && le.isAlive() && total > 0) {
            // part of what is taken flows back, capped at half the power
            le.heal(Math.min(total * HEAL_RATIO, power * 0.5f));
        }
    }

    private void snap(ServerLevel sl, @Nullable Entity caster) {
        float scale = com.evdalix.config.GsConfig.COMMON.damageMultiplier.get().floatValue();
        List<LivingEntity> targets = bound(sl);
        com.evdalix.fx.ThreadsFx.snaps(sl, position().add(0, HEIGHT, 0), targets);
        for (LivingEntity e : targets) {
            float returned = given.getOrDefault(e.getId(), 0f) * SNAP_RETURN;
            e.invulnerableTime = 0;
            hurt(sl, caster, e, power * SNAP_SHARE * scale + returned);
            // Points from the target toward the heart. Half of that is applied horizontally, plus
            // a fixed 0.4 upward.
            Vec3 up = position().add(0, HEIGHT, 0).subtract(e.position()).normalize();
            e.push(up.x * 0.5, 0.4, up.z * 0.5);
            // Flags the velocity change so it reaches clients.
            e.hurtMarked = true;
        }
    }

    private void takeIn(ServerLevel sl, @Nullable Entity caster) {
        // Centers on the caster when present, otherwise on this entity.
        Vec3 at = caster == null ? position() : caster.position();
        com.evdalix.fx.ThreadsFx.takenIn(sl, at);
        if (caster instanceof LivingEntity le && le.isAlive()) {
            // Example: drunk 60 gives 60/24 truncated to 2, which is Absorption III. The level is
            // clamped to the range 0 to 4.
            int shield = Mth.clamp((int) (drunk / 24f), 0, 4);
            // Absorption lasts 400 ticks, Strength 300 ticks (level II only above 60 drained), and
            // Regeneration II 160 ticks.
            le.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200 * 2, shield, false, true));
            le.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 150 * 2, drunk > 60 ? 1 : 0, false, true));
            le.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80 * 2, 1, false, true));
        }
        // hostiles near the caster are shoved away
        AABB box = new AABB(at, at).inflate(12, 6, 12);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box,
                t -> ArsenalEntity.hostile(t, caster, casterId))) {
            Vec3 out = e.position().subtract(at);
            // A target exactly at the center would normalize a zero vector, so it is pushed along
            // +x instead.
            out = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
            e.push(out.x * 1.4, 0.5, out.z * 1.4);
            e.hurtMarked = true;
        }
    }

    /**
     * A kill counts only if the target was alive before the hit, is dead after it, and its UUID
     * has not been counted yet.
     */
    private void hurt(ServerLevel sl, @Nullable Entity caster, LivingEntity target, float amount) {
        boolean alive = target.isAlive();
        target.hurt(com.evdalix.registry.GsDamage.crimsonThreads(sl, caster == null ? this : caster), amount);
        if (alive && !target.isAlive() && dead.add(target.getUUID())) kills++;
    }

    /**
     * Both removal paths check and clear the flag, so leave runs only once whichever path comes
     * first.
     */
    @Override public void remove(Entity.RemovalReason reason) {
        if (counted) { counted = false; GsPresence.leave(GsPresence.THREADS); }
        super.remove(reason);
    }

    @Override public void onRemovedFromLevel() {
        if (counted) { counted = false; GsPresence.leave(GsPresence.THREADS); }
        super.onRemovedFromLevel();
    }

    /**
     * A rite loaded from a save discards itself at once, and nothing is written out.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    @Override public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getAddEntityPacket(net.minecraft.server.level.ServerEntity entity) { return super.getAddEntityPacket(entity); }
    @Override public boolean isPickable() { return false; }
    /**
     * The distance passed in is squared, so it renders out to 320 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 320 * 320; }
}
