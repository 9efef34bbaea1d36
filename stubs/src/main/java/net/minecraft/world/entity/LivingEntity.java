// Stand-in for Minecraft's LivingEntity: health, damage with i-frames, death, effects, attributes and walking physics, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Integer> DATA_EFFECT_COLOR_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.INT);

    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    public int hurtTime, hurtDuration, deathTime;
    protected boolean jumping, dead;
    protected float lastHurt;
    private float absorptionAmount;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int noJumpDelay;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
        yHeadRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_HEALTH_ID, 1.0f);
        b.define(DATA_EFFECT_COLOR_ID, 0);
    }

    // attributes
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    // health
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0f, getMaxHealth())); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { float h = getHealth(); if (h > 0) setHealth(h + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0f; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0f; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { absorptionAmount = Math.max(0, Float.isNaN(amount) ? 0 : amount); }
    public boolean isInvertedHealAndHarm() { return getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD); }

    // rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override protected double getDefaultGravity() { return 0.08; }

    // damage
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    /** Who gets the credit for this death: the last mob to hurt it within 5 seconds. */
    @Nullable public LivingEntity getKillCredit() { return lastHurtByMob != null && tickCount - lastHurtByMobTimestamp < 100 ? lastHurtByMob : null; }

    protected static boolean bypassesInvulnerability(DamageSource s) { return s.is(DamageTypes.GENERIC_KILL) || s.is(DamageTypes.FELL_OUT_OF_WORLD); }
    /**
     * This stub decides fire by three message ids, whereas Minecraft uses the is_fire damage type
     * tag, which also covers sources such as fireballs and hot floors.
     */
    protected static boolean isFire(DamageSource s) { String id = s.getMsgId(); return id.equals("onFire") || id.equals("inFire") || id.equals("lava"); }

    /**
     * NeoForge's LivingIncomingDamageEvent first (cancel or change the amount), then vanilla's i-frames: within the
     * first half of invulnerableTime only the excess over the last hit lands.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (isFire(source) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (amount < 0) amount = 0;
        boolean fresh = true;
        if (invulnerableTime > 10 && !bypassesInvulnerability(source)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        // Unlike Minecraft, this stub's hurt applies no knockback away from the attacker.
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (fresh) markHurt();
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Resistance (20% a level), then absorption, then health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null && !bypassesInvulnerability(source)) amount = Math.max(amount * (1.0f - 0.2f * (res.getAmplifier() + 1)), 0.0f);
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        if (amount != 0.0f) setHealth(getHealth() - amount);
    }

    /** A death: LivingDeathEvent (cancel keeps it alive), then the death message, then the body is removed after 20 ticks. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (getHealth() > 0) setHealth(0);
        // Unlike Minecraft, which logs deaths only for players and named entities, this stub
        // prints a message for every living entity's death. It also drops no loot or experience.
        if (!level().isClientSide) MinecraftServer.OUT.accept(source.getLocalizedDeathMessage(this).getString());
        LivingEntity killer = getKillCredit();
        if (killer != null) killer.awardKillScore(this, source);
    }

    public void awardKillScore(Entity killed, DamageSource source) {}

    @Override protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0f); }

    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // effects
    public boolean canBeAffected(MobEffectInstance inst) {
        return !(isInvertedHealAndHarm() && (inst.is(MobEffects.POISON) || inst.is(MobEffects.REGENERATION)));
    }
    public boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    public boolean addEffect(MobEffectInstance inst, @Nullable Entity source) {
        if (!canBeAffected(inst)) return false;
        MobEffect effect = inst.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        if (old == null) {
            activeEffects.put(effect, inst);
            onEffectAdded(inst, source);
            return true;
        }
        if (old.update(inst)) { onEffectUpdated(old, true, source); return true; }
        return false;
    }
    /** Puts the instance in place without merging (as a client does when told of an effect). */
    public void forceAddEffect(MobEffectInstance inst, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.put(inst.getEffect().value(), inst);
        if (old == null) onEffectAdded(inst, source); else onEffectUpdated(inst, true, source);
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance inst = activeEffects.remove(effect.value());
        if (inst == null) return false;
        onEffectRemoved(inst);
        return true;
    }
    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) { activeEffects.remove(inst.getEffect().value()); onEffectRemoved(inst); }
        return true;
    }
    protected void onEffectAdded(MobEffectInstance inst, @Nullable Entity source) {
        if (!level().isClientSide) {
            inst.getEffect().value().addAttributeModifiers(attributes, inst.getAmplifier());
            inst.onEffectStarted(this);
        }
    }
    protected void onEffectUpdated(MobEffectInstance inst, boolean reapply, @Nullable Entity source) {
        if (reapply && !level().isClientSide) {
            MobEffect e = inst.getEffect().value();
            e.removeAttributeModifiers(attributes);
            e.addAttributeModifiers(attributes, inst.getAmplifier());
        }
    }
    protected void onEffectRemoved(MobEffectInstance inst) {
        if (!level().isClientSide) {
            inst.getEffect().value().removeAttributeModifiers(attributes);
            if (inst.is(MobEffects.ABSORPTION)) setAbsorptionAmount(0);
        }
    }
    protected void tickEffects() {
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(inst.getEffect().value()) != inst) continue;
            if (!inst.tick(this, () -> onEffectUpdated(inst, true, null)) && !level().isClientSide) {
                activeEffects.remove(inst.getEffect().value());
                onEffectRemoved(inst);
            }
        }
    }

    // tick
    @Override
    public void tick() {
        super.tick();
        aiStep();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (isDeadOrDying() && level().isClientSide == false) tickDeath();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (!level().isClientSide && !isDeadOrDying()) {
            int frozen = getTicksFrozen();
            if (frozen > 0) setTicksFrozen(Math.max(0, frozen - 2));
            if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) hurt(damageSources().freeze(), 1.0f);
        }
        tickEffects();
    }

    /** Movement: a jump when asked and on the ground, then travel under gravity with ground friction. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isImmobile()) { jumping = false; xxa = zza = 0; }
        else if (jumping && onGround() && noJumpDelay == 0) { jumpFromGround(); noJumpDelay = 10; }
        if (isEffectiveAi()) travel(new Vec3(xxa, yya, zza));
    }

    protected boolean isImmobile() { return isDeadOrDying(); }
    public boolean isEffectiveAi() { return !level().isClientSide; }

    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // This stub adds no Jump Boost to the jump, unlike Minecraft.
        setDeltaMovement(v.x, Math.max(0.42, v.y), v.z);
        if (isSprinting()) {
            float yaw = (float) Math.toRadians(getYRot());
            addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
    }

    public void travel(Vec3 input) {
        // Ground friction is fixed at the value for an ordinary block. Minecraft uses the friction
        // of the block underneath, so ice is not slippery in this stub.
        float friction = onGround() ? 0.546f : 0.91f;
        if (input.lengthSqr() > 1.0e-7) {
            float speed = onGround() ? getSpeed() * (0.21600002f / (friction * friction * friction)) : 0.02f;
            Vec3 in = input.lengthSqr() > 1 ? input.normalize() : input;
            double s = Math.sin(Math.toRadians(getYRot())), c = Math.cos(Math.toRadians(getYRot()));
            addDeltaMovement(new Vec3((in.x * c - in.z * s) * speed, 0, (in.z * c + in.x * s) * speed));
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * friction, (v.y - getGravity()) * 0.98, v.z * friction);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
