package com.evdalix.entity;

import com.evdalix.GsPresence;
import com.evdalix.GsWatchdog;
import com.evdalix.config.GsConfig;
import com.evdalix.event.GsAdvancements;
import com.evdalix.fx.BloomFx;
import com.evdalix.registry.GsEntities;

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
 * <b>The bloom</b> — a flower-shaped field.
 * Sprout. Rise. Open. Bloom. Fade — driven by a single entity's age.
 *
 * <p>Once it has opened it holds a quiet field — slow wilt for hostiles,
 * regeneration for the caster and allies, periodic petal-waves — and when it
 * falls it releases a final burst.
 */
public class BloomEntity extends Entity {

    /** Ticks of sprouting from the ground. */
    public static final int SPROUT = 30;
    /** Ticks of the stem rising to full height. */
    public static final int RISE = 30;
    /**
     * Ticks the bloom takes to open once the stem is fully up.
     */
    public static final int OPEN = 30;
    /** Ticks the bloom holds fully open before it fades. */
    public static final int PEAK = 180;
    /**
     * Ticks of fading. The marks below are running sums of these lengths (30+30+30+180 = 270, +50
     * = 320). fade() uses the sums and tick() uses the marks, so change both together.
     */
    public static final int FADE = 50;
    /** Absolute tick marks of each phase; past LIFE the bloom is gone. */
    public static final int T_RISE = 30, T_OPEN = 60, T_PEAK = 90, T_FADE = 270, LIFE = 320;
    /** Horizontal field radius, and the height of the bloom above its base. */
    public static final float FIELD = 48f, STEM = 46f;
    /**
     * Ticks between petal-waves, counted from full open at 90. Waves land at 90, 130, 170, 210 and
     * 250, five in all before 270.
     */
    public static final int WAVE_EVERY = 40;
    /** The finale burst's full-strength radius. */
    public static final float BURST = 30f;
    /** Wilt damage as a fraction of power, every ten ticks of the field. */
    public static final float WILT_SHARE = 0.10f;
    /** One petal-wave's damage per target as a fraction of power. */
    public static final float WAVE_SHARE = 0.35f;
    /** Burst ≈ 1.4× power inside BURST, tapering to nothing 12 blocks beyond. */
    public static final float BURST_SHARE = 1.4f;
    /** Healing for the caster and allies at the burst, as a fraction of power. */
    public static final float HEAL_SHARE = 0.30f;
    /**
     * Server age mirrored to clients so their animation can be corrected.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE =
            SynchedEntityData.defineId(BloomEntity.class, EntityDataSerializers.INT);

    @Nullable private UUID casterId;
    private float power = 20f;
    /**
     * Raised at the start of every tick, so the first tick runs with age 1.
     */
    private int age;
    /** Kills credited to this bloom's damage — the advancement's count. */
    private int kills;
    /** True while registered with GsPresence. */
    private boolean counted;

    public BloomEntity(EntityType<? extends BloomEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public BloomEntity(Level level, LivingEntity caster, Vec3 at, float power) {
        this(GsEntities.FULL_BLOOM.get(), level);
        setPos(at.x, at.y, at.z);
        this.casterId = caster.getUUID();
        this.power = power;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(DATA_AGE, 0); }

    public float age(float partial) { return age + partial; }

    /** Stem-length scale: a small sprout from the ground, then the full rise. */
    public static float growth(float t) {
        // Both pieces give 0.12 at t = SPROUT, so the stem does not jump between sprout and rise.
        if (t < SPROUT) return 0.12f * smooth(t / SPROUT);
        return 0.12f + 0.88f * smooth(Mth.clamp((t - SPROUT) / RISE, 0f, 1f));
    }

    /** Bloom openness 0→1 — a slight overshoot that settles. */
    public static float open(float t) {
        // Stays closed until 60, then rises from 0 to 1 over OPEN ticks with an overshoot. At u =
        // 0.8 it reads about 1.037, so callers can get values a little above 1.
        if (t < SPROUT + RISE) return 0;
        float u = Mth.clamp((t - SPROUT - RISE) / OPEN, 0f, 1f);
        float c = 1.4f, v = u - 1f;
        return 1f + (c + 1f) * v * v * v + c * v * v;
    }

    /** Dissipation 0→1 as the bloom goes back to nothing. */
    public static float fade(float t) { return Mth.clamp((t - SPROUT - RISE - OPEN - PEAK) / FADE, 0f, 1f); }

    /** Field strength: blossoms over the knit, holds, then ebbs away. */
    public static float field(float t) {
        // Goes 0 to 0.4 while sprouting and rising, then 0.4 to 1 across the opening. It holds 1
        // through the peak, then falls with fade(); t = 295 gives 0.5.
        if (t < SPROUT + RISE) return Mth.clamp(t / (SPROUT + RISE), 0f, 1f) * 0.4f;
        if (t < T_FADE)        return 0.4f + 0.6f * Mth.clamp((t - (SPROUT + RISE)) / OPEN, 0f, 1f);
        return 1f - fade(t);
    }

    public static float smooth(float u) { u = Mth.clamp(u, 0f, 1f); return u * u * (3f - 2f * u); }

    @Override
    public void tick() {
        // The watchdog end sits in finally so the timing is closed even if the tick throws.
        long watchStart = GsWatchdog.start();
        try {
            watchedTick();
        } finally {
            GsWatchdog.end("BloomEntity.tick", watchStart);
        }
    }

    private void watchedTick() {
        super.tick();
        age++;
        // Registered once per instance, on both sides, with the same weight of 16 that remove()
        // releases.
        if (!this.counted) { this.counted = true; GsPresence.enter(GsPresence.BLOOM); }
        if (level().isClientSide) {
            int server = entityData.get(DATA_AGE);
            // Small drift is left alone; past two ticks the client takes the server's age.
            if (Math.abs(server - age) > 2) age = server;
            // The client particle class is named only behind the dist check, so a dedicated server
            // never loads it.
            if (net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) com.evdalix.client.BloomParticles.tick(this);
            return; // the field logic is server-only
        }
        entityData.set(DATA_AGE, age);
        ServerLevel sl = (ServerLevel) level();
        // Null while the caster is not loaded in this level. Damage is then credited to the bloom
        // itself, and no entity gets the ally regeneration or healing.
        Entity caster = casterId == null ? null : sl.getEntity(casterId);
        Vec3 stem = position().add(0, STEM, 0);

        // One-shot effects at the start of each phase, at ages 1, 30 and 60.
        if (age == 1) BloomFx.sprouts(sl, position());
        if (age == SPROUT) BloomFx.rises(sl, position());
        if (age == SPROUT + RISE) BloomFx.opens(sl, stem);

        // Slow wilt while it blooms; gentle regeneration for the tended.
        if (age >= SPROUT + RISE && age < T_FADE && age % 10 == 0) wilt(sl, caster);
        // The pressure wave while blossomed.
        if (age >= SPROUT + RISE + OPEN && age < T_FADE && (age - (SPROUT + RISE + OPEN)) % WAVE_EVERY == 0)
            wave(sl, caster);
        // The hum, about the stem.
        if (age >= SPROUT + RISE + OPEN && age < T_FADE && age % 30 == 0)
            BloomFx.hums(sl, stem, age);
        // The fall.
        if (age == T_FADE) burst(sl, caster);
        // The advancement — a beat after the petals fall.
        if (age == T_FADE + 2 && caster instanceof ServerPlayer sp) GsAdvancements.bloomed(sp, kills);
        // LIFE falls 50 ticks after the burst; remove() releases the presence count.
        if (age >= LIFE) discard();
    }

    private void wilt(ServerLevel sl, @Nullable Entity caster) {
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        // Square box from 8 below to 48 above the base, tall enough for the stem at 46. The
        // distance check below trims it to the circle.
        AABB box = new AABB(position(), position()).inflate(FIELD, 0, FIELD).expandTowards(0, 56, 0).move(0, -8, 0);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            if (dx * dx + dz * dz > FIELD * FIELD) continue;
            if (ArsenalEntity.hostile(e, caster, casterId)) {
                // With power 20 and multiplier 1 each pulse deals 2. Pulses run every ten ticks
                // from 60 to 260, 21 in all.
                hurt(sl, caster, e, power * WILT_SHARE * mult);
                // Effects last 60 ticks and are renewed every ten. They hold through the field and
                // end up to 60 ticks after the last pulse.
                e.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 1, false, true));
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1, false, true));
            } else if (e == caster || (caster != null && e.isAlliedTo(caster))) {
                // Regeneration II heals when its time left is a multiple of 25. Renewed to 80 every
                // ten ticks, each stretch passes 75, so the tended heal while the field stands.
                e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 1, false, true));
            }
        }
    }

    /** One petal-wave: a pressure nudge + damage to each hostile in the field, up to the target cap. */
    private void wave(ServerLevel sl, @Nullable Entity caster) {
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        BloomFx.wave(sl, position());
        AABB box = new AABB(position(), position()).inflate(FIELD, 0, FIELD).expandTowards(0, 56, 0).move(0, -8, 0);
        // The cap applies per wave and counts only targets inside the circle.
        int struck = 0, cap = GsConfig.COMMON.maxTargets.get();
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, t -> ArsenalEntity.hostile(t, caster, casterId))) {
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            if (dx * dx + dz * dz > FIELD * FIELD || struck >= cap) continue;
            struck++;
            // Clear iframes so consecutive waves all land.
            e.invulnerableTime = 0;
            hurt(sl, caster, e, power * WAVE_SHARE * mult);
            Vec3 out = new Vec3(dx, 0, dz);
            // A target at the exact centre has no outward direction, so it is pushed along +x
            // instead of normalising a zero vector.
            out = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
            e.push(out.x * 0.6, 0.25, out.z * 0.6); // the petal's push
            // Marks the velocity change to be sent to the client.
            e.hurtMarked = true;
        }
    }

    /** The fall: damage to hostiles around the base, healing for the caster and allies. */
    private void burst(ServerLevel sl, @Nullable Entity caster) {
        float mult = GsConfig.COMMON.damageMultiplier.get().floatValue();
        BloomFx.bursts(sl, position().add(0, STEM, 0), position());
        AABB box = new AABB(position(), position()).inflate(BURST + 12, 0, BURST + 12).expandTowards(0, 56, 0).move(0, -8, 0);
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
            double dx = e.getX() - getX(), dz = e.getZ() - getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > BURST + 12) continue;
            // Full strength out to BURST, then linear to zero 12 blocks past it; at 36 blocks the
            // factor is 0.5.
            float fall = d <= BURST ? 1f : (float) (1.0 - (d - BURST) / 12.0);
            if (ArsenalEntity.hostile(e, caster, casterId)) {
                e.invulnerableTime = 0;     // the fall lands on everything — iframes yield
                hurt(sl, caster, e, power * BURST_SHARE * mult * fall);
            } else if (e == caster || (caster != null && e.isAlliedTo(caster))) {
                // Healing is a flat power × 0.30, scaled by neither distance nor the damage
                // multiplier.
                e.heal(power * HEAL_SHARE); // the tended are healed, not burned
            }
        }
    }

    private void hurt(ServerLevel sl, @Nullable Entity caster, LivingEntity target, float dmg) {
        // Read before the hit so that only deaths this call caused are counted.
        boolean alive = target.isAlive();
        target.hurt(com.evdalix.registry.GsDamage.fullBloom(sl, caster == null ? this : caster), dmg);
        // Credit only conversions this bloom's own damage made — never an
        // overkill on a target that was already dead. Once each.
        if (alive && !target.isAlive() && dead.add(target.getUUID())) kills++;
    }
    /**
     * UUIDs of targets already credited, so each kill counts once.
     */
    private final java.util.Set<java.util.UUID> dead = new java.util.HashSet<>();

    @Override
    public void remove(RemovalReason reason) {
        if (this.counted) { this.counted = false; GsPresence.leave(GsPresence.BLOOM); }
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() {
        if (this.counted) { this.counted = false; GsPresence.leave(GsPresence.BLOOM); }
        super.onRemovedFromLevel();
    }

    /**
     * A bloom never survives a reload. It is dropped on load and nothing is written, so caster and
     * power are never saved.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { discard(); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getAddEntityPacket(net.minecraft.server.level.ServerEntity serverEntity) { return super.getAddEntityPacket(serverEntity); }

    @Override public boolean isPickable() { return false; }
    /**
     * Rendered out to 320 blocks.
     */
    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 320 * 320; }
}
