/*
 * Grand Sigil, a long-cast Evocation spell, needs a living target from Aim.target within 32
 * blocks. That check runs before the cast and again when the cast lands. On a server level with a
 * target, onCast discards every SigilEntity within 96 blocks that reports fedBy(caster). It then
 * spawns a new sigil beneath the target, carrying the spell power, a radius that grows with level
 * and a charge time taken from GsConfig. radius serves both the spawn and the tooltip, so the
 * shown radius matches the sigil's.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.config.GsConfig;
import com.evdalix.entity.SigilEntity;
import com.evdalix.fx.GsFx;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Grand Sigil: binds a sigil beneath one living target, which charges and then detonates. A new cast discards the caster's earlier sigils. */
public class EvdaLixSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("grand_sigil");

    private static final float RANGE = 32f;
    /**
     * With RADIUS_PER_LEVEL these set the sigil size that radius returns.
     */
    private static final float BASE_RADIUS = 14f;
    private static final float RADIUS_PER_LEVEL = 1.5f;
    public static final float CENTRE_FRACTION = 0.25F;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(170.0D)
            .build();

    public EvdaLixSpell() {
        this.baseManaCost = 520;
        this.manaCostPerLevel = 110;
        this.baseSpellPower = 30;
        this.spellPowerPerLevel = 10;
        this.castTime = 50;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public Vector3f getTargetingColor() { return GsFx.GOLD; }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Level 1 gives 14; level 5 gives 14 + 1.5 × 4 = 20. A level below 1 would shrink the radius
     * below the base.
     */
    public float radius(int spellLevel) { return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1); }

    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity caster, MagicData playerMagicData) {
        // No living target in range, no bind.
        return Aim.target(level, caster, RANGE) != null;
    }

    /**
     * With a spell power of 30, the damage line reads 240. The ritual line shows the configured
     * seconds as they are, not the tick count handed to the sigil.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float p = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.info.bind"),
                Component.translatable("ui.evdalix.info.ritual", GsConfig.COMMON.chargeSeconds.get(), 12),
                Component.translatable("ui.evdalix.info.damage", Utils.stringTruncation(p * 8f, 1)),
                Component.translatable("ui.evdalix.info.single"),
                Component.translatable("ui.evdalix.info.broken"),
                Component.translatable("ui.evdalix.info.radius", Utils.stringTruncation(radius(spellLevel), 1))
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (world instanceof ServerLevel level) {
            // The target is looked up again rather than kept from checkPreCastConditions, so the
            // aim is re-read when the cast lands. If that lookup returns null, nothing is spawned,
            // but the super call still runs.
            LivingEntity target = Aim.target(level, caster, RANGE);
            if (target != null) {
                // A new cast discards the caster's earlier sigils nearby.
                level.getEntitiesOfClass(SigilEntity.class, caster.getBoundingBox().inflate(96.0D),
                        s -> s.fedBy(caster)).forEach(Entity::discard);
                Vec3 at = Aim.beneath(level, target);
                // Configured seconds times 20 ticks. With 5 seconds that is 100 ticks, and the
                // sigil is given 100 − 40 = 60. A setting of 2 seconds gives 0.
                int chargeTicks = GsConfig.COMMON.chargeSeconds.get() * 20;
                level.addFreshEntity(new SigilEntity(level, at, caster, target, getSpellPower(spellLevel, caster), radius(spellLevel), chargeTicks - 40));
            }
        }
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }

}
