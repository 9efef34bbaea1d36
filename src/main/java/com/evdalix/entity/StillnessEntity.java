package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.config.GsConfig;
import com.evdalix.registry.GsEntities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * STILLNESS: a field that grows out from the caster, holds living things and loose
 * objects in place, stores the damage dealt to what it holds and spends it all at
 * the shatter.
 *
 * TIMELINE (246 ticks):
 *   0–16    growth     the front expands to RADIUS
 *   16–175  held       held things stay put; hits on them are stored
 *   152–175 strain     the field shows strain before breaking
 *   176     SHATTER    everything held takes its stored charge, foes also a share
 *                      of the spell power; then it thaws.
 */
public class StillnessEntity extends Entity {

    /** Stage lengths in ticks. */
    public static final int WAVE = 16, HOLD = 160, THAW = 30, TAIL = 40;
    public static final int T_HOLD = WAVE;            // the front is fully grown HERE
    /**
     * T_SHATTER is 176 and LIFE is 246.
     */
    public static final int T_SHATTER = T_HOLD + HOLD;
    public static final int LIFE = T_SHATTER + THAW + TAIL;
    public static final float RADIUS = 40f;
    /** How long before shatter the field begins to show strain. */
    public static final int STRAIN = 24;
    /** Multiple of the spell's power dealt to foes at the moment of shattering. */
    public static final float SHATTER_SHARE = 2.50f;
    /** Damage amplifier added per *distinct* hit a target takes while held. */
    public static final float MULT_PER_HIT = 0.10f;
    /**
     * This caps multiplier(), reached at 16 hits.
     */
    public static final float MULT_CAP = 2.50f;

    /** Every entity type in the common bosses tag. */
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("c", "bosses"));

    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.defineId(StillnessEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SEED =
            SynchedEntityData.defineId(StillnessEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> DATA_HELD =
            SynchedEntityData.defineId(StillnessEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Who is held, per side. Weak: the entry goes with the mob. */
    private static final Map<LivingEntity, StillnessEntity> HELD_SERVER =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The maps are split by side because the fields are static. In single-player the server and
     * client share one JVM, so one map would mix both sides' entries.
     */
    private static final Map<LivingEntity, StillnessEntity> HELD_CLIENT =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Nullable private UUID casterId;
    private float power = 22f;

    private int age;
    private int kills;
    private boolean counted;
    private boolean dirty;
    /**
     * The ledger is keyed by entity id and keeps catch order. writeHeld syncs in that order, and
     * the ledger never shrinks before the field is gone.
     */
    private final Map<Integer, Ledger> ledger = new LinkedHashMap<>();
    private java.util.List<Held> seen = java.util.List.of();

    /** A snapshot of one held thing for external consumers.
     *  stored is the absorbed charge so far; hits is the distinct-hit count. */
    public record Held(int id, int since, float stored, int hits) {}

    private static final class Ledger {
        final LivingEntity mob;
        final int since;
        float stored;      // total harm absorbed while it hung here
        int hits;          // distinct hits while held — drives the damage multiplier
        Ledger(LivingEntity mob, int since) { this.mob = mob; this.since = since; }
    }

    public StillnessEntity(EntityType<? extends StillnessEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public StillnessEntity(Level level, LivingEntity caster, float power) {
        this(GsEntities.STILLED_WORLD.get(), level);
        this.setPos(caster.getX(), caster.getY(), caster.getZ());
        this.casterId = caster.getUUID();
        this.power = power;
        // The seed is in [0, 2^20).
        this.entityData.set(DATA_SEED, level.random.nextInt(1 << 20));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_AGE, 0);
        b.define(DATA_SEED, 0);
        b.define(DATA_HELD, new CompoundTag());
    }

    /** Smooth continuous age — what every renderer and effect reads. */
    public float age(float pt) { return age + pt; }
    public int seed() { return entityData.get(DATA_SEED); }

    /** Smoothstep. */
    public static float smooth(float u) { u = Mth.clamp(u, 0f, 1f); return u * u * (3f - 2f * u); }
    /** Radius of the growth front at age t, cubic ease-out. */
    public static float front(float t) {
        float u = Mth.clamp(t / WAVE, 0f, 1f);
        // At t=8, u is 0.5 and the front is 40 × 0.875 = 35.
        return RADIUS * (1f - (1f - u) * (1f - u) * (1f - u));
    }
    /** Collapse pulse radius after shatter; negative = no pulse. */
    public static float thaw(float t) {
        if (t < T_SHATTER) return -1f;
        float u = Mth.clamp((t - T_SHATTER - 2f) / 24f, 0f, 1f);
        // The pulse starts 2 ticks after shatter and reaches 52 at tick 202.
        return RADIUS * 1.3f * (1f - (1f - u) * (1f - u));
    }
    /** True while the world is suspended. */
    public static boolean stopped(float t) { return t >= 0f && t < T_SHATTER; }
    /** 0→1 over the last STRAIN ticks before the shatter. */
    public static float strain(float t) {
        // The strain runs from tick 152 to 176, is 0.5 at tick 164, and is 0 from the shatter on.
        return smooth((t - (T_SHATTER - STRAIN)) / STRAIN) * (t < T_SHATTER ? 1f : 0f);
    }
    /**
     * Growth of something caught at {@code since}: eases in shortly after it was
     * caught, and drops to zero at the shatter.
     */
    public static float grown(float t, float since) {
        if (t >= T_SHATTER) return 0f;
        // Growth starts 4 ticks after the catch and is full 38 ticks after it.
        float u = Mth.clamp((t - since - 4f) / 34f, 0f, 1f);
        return 1f - (1f - u) * (1f - u) * (1f - u);
    }
    /** Stored-charge multiplier for the current {@code hits}. */
    public static float multiplier(int hits) {
        // One hit gives 1.0, six hits give 1.5, and sixteen or more give the 2.5 cap. Zero hits
        // also give 1.0.
        return Math.min(MULT_CAP, 1f + MULT_PER_HIT * Math.max(0, hits - 1));
    }

    @Nullable
    public static StillnessEntity holder(LivingEntity mob) {
        return (mob.level().isClientSide ? HELD_CLIENT : HELD_SERVER).get(mob);
    }

    public static boolean held(LivingEntity mob) { return holder(mob) != null; }

    /** The held set (client: synced from the server). Empty on the server. */
    public java.util.List<Held> heldList() { return seen; }

    @Override
    public void tick() {
        final long t = com.evdalix.GsWatchdog.start();
        try { tickBody(); }
        finally { com.evdalix.GsWatchdog.end("StillnessEntity.tick", t); }
    }

    private void tickBody() {
        super.tick();
        age++;
        // This is paired with remove(), which calls leave only when enter ran.
        if (!counted) { counted = true; GsPresence.enter(GsPresence.STILL); }

        if (level().isClientSide) {
            // Follow the server's age once it drifts more than two ticks away.
            int baseline = entityData.get(DATA_AGE);
            // The client counts its own age and snaps to the server's only past two ticks of
            // drift.
            if (Math.abs(baseline - age) > 2) age = baseline;
            readHeld();
            hang();
            // This keeps the client-only class from being touched outside a client.
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient())
                com.evdalix.client.StillnessClient.tick(this);
            return;
        }

        entityData.set(DATA_AGE, age);
        ServerLevel sl = (ServerLevel) level();
        // The caster is null when not loaded. Blows then come from the field itself.
        final Entity caster = casterId == null ? null : sl.getEntity(casterId);
        if (age == 1) com.evdalix.fx.StillnessFx.stops(sl, position());

        hang();
        // Catch new arrivals every tick while the front grows, then every 5 ticks.
        // Hostile bosses are never held, only slowed.
        if (age < T_SHATTER) {
            // Every tick through age 17 covers the tick the front reaches full radius. After that,
            // checks come every 5 ticks.
            if (age <= WAVE + 1 || age % 5 == 0) catchUp(sl, caster);
            if (age % 20 == 0) for (LivingEntity boss : sl.getEntitiesOfClass(LivingEntity.class,
                    new AABB(position(), position()).inflate(RADIUS),
                    e -> e.getType().is(BOSSES) && ArsenalEntity.hostile(e, caster, casterId))) {
                // The slowness is reapplied every 20 ticks and lasts 30, so it never lapses inside
                // the field. Amplifier 4 is level V, with no particles or icon.
                boss.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 4, false, false));
            }
            if (age == T_SHATTER - STRAIN) com.evdalix.fx.StillnessFx.strains(sl, position());
        }
        // THE COLLAPSE
        if (age == T_SHATTER) shatter(sl, caster);
        // Report the kills shortly after the shatter.
        if (age == T_SHATTER + 4 && caster instanceof ServerPlayer sp)
            com.evdalix.event.GsAdvancements.stilled(sp, kills);
        if (dirty) { dirty = false; writeHeld(); }
        if (age >= LIFE) discard();
    }

    /** Living things we will hold: alive, not the caster, armor stands, bosses,
     *  creative or spectator players, allies or the caster's pets, and not held by
     *  another field. */
    private boolean eligible(LivingEntity e, @Nullable Entity caster) {
        if (!e.isAlive() || e == caster || e instanceof ArmorStand || e.getType().is(BOSSES)) return false;
        if (e instanceof Player np && (np.isCreative() || np.isSpectator())) return false;
        // Allies of the caster are never held.
        if (caster != null && e.isAlliedTo(caster)) return false;
        if (e instanceof TamableAnimal t && casterId != null && casterId.equals(t.getOwnerUUID())) return false;
        // No mob is ever held by two fields at once.
        StillnessEntity other = HELD_SERVER.get(e);
        return other == null || other == this;
    }

    /** Hold any new eligible living thing inside the current front, up to twice the
     *  configured target cap. */
    private void catchUp(ServerLevel sl, @Nullable Entity caster) {
        float front = front(age);
        int cap = GsConfig.COMMON.maxTargets.get();
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(front), t -> eligible(t, caster))) {
            // The ledger counts every entry ever caught, dead or gone ones included. With
            // maxTargets 20, at most 40 are ever held.
            if (ledger.size() >= cap * 2) break;
            if (ledger.containsKey(e.getId())) continue;
            // The box is a cube of half-side front. This trims it to a sphere.
            if (e.distanceToSqr(position()) > front * front) continue;
            ledger.put(e.getId(), new Ledger(e, age));
            HELD_SERVER.put(e, this);
            e.setDeltaMovement(Vec3.ZERO);
            dirty = true;
        }
    }

    /** Damage meeting a held mob: the ledger keeps it for the shatter. Returns true
     *  if the damage was stored. */
    public boolean absorb(LivingEntity mob, float amount) {
        Ledger l = ledger.get(mob.getId());
        // Every accepted call counts as a hit. Zero or negative damage, and anything at or after
        // T_SHATTER, is not stored.
        if (l == null || age >= T_SHATTER || amount <= 0f) return false;
        l.stored += amount;
        l.hits++;   // distinct hits — each one adds to the coming shatter's damage
        dirty = true;
        if (level() instanceof ServerLevel sl)
            com.evdalix.fx.StillnessFx.written(sl, mob.getBoundingBox().getCenter(), l.hits);
        return true;
    }

    // After the growth wave, loose objects this close to the caster are no longer caught.
    private static final float COUNTER_RANGE = 3f;

    /** Catch loose objects inside the front and pin them in place; let everything go
     *  once the field shatters. */
    private void hang() {
        // Things stay pinned once hung, even if the front would no longer cover them. After the
        // shatter this releases them, then runs on an empty map.
        if (age >= T_SHATTER) { letGo(); return; }
        float front = front(age);
        Entity caster = casterId == null ? null : (level() instanceof ServerLevel s ? s.getEntity(casterId) : null);
        for (Entity e : level().getEntities(this,
                new AABB(position(), position()).inflate(front), StillnessEntity::hangable)) {
            if (hung.containsKey(e.getId())) continue;
            // Distance is measured from one block above the centre.
            if (e.distanceToSqr(position().add(0, 1, 0)) > front * front) continue;
            // Once the wave is done, things near the caster are left free. On the client the
            // caster never resolves, so this applies on the server only.
            if (caster != null && e.distanceToSqr(caster) < COUNTER_RANGE * COUNTER_RANGE && age > WAVE) continue;
            hung.put(e.getId(), new Hung(e, e.position(), e.getDeltaMovement(), e.isNoGravity()));
        }
        for (Hung h : hung.values()) {
            Entity e = h.entity();
            if (e.isRemoved()) continue;
            e.setPos(h.at().x, h.at().y, h.at().z);
            // The previous position is set to the pin so interpolation draws no motion between
            // ticks.
            e.xo = h.at().x; e.yo = h.at().y; e.zo = h.at().z;
            e.setDeltaMovement(Vec3.ZERO);
            e.setNoGravity(true);
            if (e instanceof PrimedTnt p) p.setFuse(p.getFuse() + 1);  // frozen time: charges don't cook
        }
    }

    private static boolean hangable(Entity e) {
        return e instanceof Projectile || e instanceof ItemEntity || e instanceof FallingBlockEntity
                || e instanceof PrimedTnt || e instanceof ExperienceOrb;
    }

    /** What we hung, and how it was moving. */
    private record Hung(Entity entity, Vec3 at, Vec3 speed, boolean floating) {}
    private final Map<Integer, Hung> hung = new LinkedHashMap<>();

    /** Let everything go at once, at its recorded motion. */
    private void letGo() {
        for (Hung h : hung.values()) {
            Entity e = h.entity();
            if (e.isRemoved()) continue;
            e.setNoGravity(h.floating());
            e.setDeltaMovement(h.speed());
            // This sends the restored motion to clients.
            e.hurtMarked = true;
        }
        hung.clear();
    }

    private void shatter(ServerLevel sl, @Nullable Entity caster) {
        com.evdalix.fx.StillnessFx.shatters(sl, position());
        // The mobs are released before the blow, so they no longer count as held while it lands.
        // absorb also refuses at this age.
        release();
        letGo();
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        // THE BLAST. Stored charge times the hit multiplier, plus a share of the
        // spell power for foes, who are also knocked outward.
        var list = new java.util.ArrayList<>(ledger.values());
        for (Ledger l : list) {
            LivingEntity mob = l.mob;
            if (!mob.isAlive()) continue;
            boolean foe = (mob instanceof net.minecraft.world.entity.monster.Enemy || mob instanceof Player)
                    && ArsenalEntity.hostile(mob, caster, casterId);
            // For example, 10 stored over 6 hits is 15. A foe with power 22 and config multiplier
            // 1.0 adds 55, for 70 in total.
            float base = l.stored * multiplier(l.hits) + (foe ? power * SHATTER_SHARE * mult : 0f);
            if (base > 0f) {
                mob.invulnerableTime = 0;           // invulnerability frames must not eat the blow
                hurt(sl, caster, mob, base);
            }
            if (foe) {
                Vec3 out = new Vec3(mob.getX() - getX(), 0, mob.getZ() - getZ());
                // A foe standing on the centre has no direction, so it is pushed along +X instead
                // of normalizing a zero vector.
                out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
                mob.push(out.x * 0.6, 0.30, out.z * 0.6);
                mob.hurtMarked = true;
            }
        }
        // Hostile bosses in range were never held, but take the power share.
        for (LivingEntity boss : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(position(), position()).inflate(RADIUS),
                e -> e.getType().is(BOSSES) && ArsenalEntity.hostile(e, caster, casterId))) {
            boss.invulnerableTime = 0;
            hurt(sl, caster, boss, power * SHATTER_SHARE * mult);
        }
        dirty = true;   // resync the held set to clients
    }

    /** Deal the blow as the caster (or this field when absent) and count the kill. */
    private void hurt(ServerLevel sl, @Nullable Entity caster, LivingEntity mob, float amount) {
        boolean wasAlive = mob.isAlive();
        mob.hurt(com.evdalix.registry.GsDamage.stilledWorld(sl, caster != null ? caster : this), amount);
        // A kill counts only when this blow takes a living mob to dead.
        if (wasAlive && !mob.isAlive()) kills++;
    }

    private void release() {
        Map<LivingEntity, StillnessEntity> m = level().isClientSide ? HELD_CLIENT : HELD_SERVER;
        // A synchronizedMap still needs its lock held by hand while iterating, and removeIf over
        // values() iterates. This drops every entry that points at this field and leaves the other
        // fields' entries alone.
        synchronized (m) { m.values().removeIf(s -> s == this); }
    }

    /** Sync the ledger to clients as parallel int arrays. */
    private void writeHeld() {
        int n = ledger.size();
        int[] ids = new int[n], ts = new int[n], stored = new int[n], hits = new int[n];
        int i = 0;
        for (Ledger l : ledger.values()) {
            ids[i] = l.mob.getId(); ts[i] = l.since;
            // The float is carried bit-exact through an int array. readHeld turns it back with
            // intBitsToFloat.
            stored[i] = Float.floatToIntBits(l.stored); hits[i] = l.hits; i++;
        }
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("id", ids); tag.putIntArray("t", ts);
        tag.putIntArray("s", stored); tag.putIntArray("h", hits);
        entityData.set(DATA_HELD, tag);
    }

    private void readHeld() {
        CompoundTag tag = entityData.get(DATA_HELD);
        int[] ids = tag.getIntArray("id"), ts = tag.getIntArray("t"),
              stored = tag.getIntArray("s"), hits = tag.getIntArray("h");
        var out = new java.util.ArrayList<Held>(ids.length);
        // The loop stops at the shortest array, so a tag with a missing key gives an empty list
        // rather than an index error.
        for (int i = 0; i < ids.length && i < ts.length && i < stored.length && i < hits.length; i++)
            out.add(new Held(ids[i], ts[i], Float.intBitsToFloat(stored[i]), hits[i]));
        seen = out;
        // The client set is cleared and rebuilt from the synced list every tick. From T_SHATTER on
        // it is only cleared, so held() turns false on the client too.
        release();
        // Mark the held set client-side only until the shatter.
        if (age < T_SHATTER) for (Held h : out)
            if (level().getEntity(h.id()) instanceof LivingEntity le) HELD_CLIENT.put(le, this);
    }

    @Override
    public void remove(RemovalReason reason) {
        release();
        // Pinned objects get their motion back even if the field goes early.
        letGo();
        // The counted flag keeps leave from running twice for one enter.
        if (counted) { counted = false; GsPresence.leave(GsPresence.STILL); }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (counted) { counted = false; GsPresence.leave(GsPresence.STILL); }
    }

    /**
     * A field loaded from a save removes itself at once, and nothing is written, so fields never
     * outlive a reload.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { this.discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity se) {
        return super.getAddEntityPacket(se);
    }

    /** Not a crosshair target. */
    @Override public boolean isPickable() { return false; }
    /**
     * Rendered within 256 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 256.0 * 256.0; }
}
