/*
 * Ice Age, a long-cast Ice spell, spawns an IceAgeEntity only on a server level. It is placed at
 * the ground point Aim.ground picks within 40 blocks and given the caster, that point and the
 * current spell power. getUniqueInfo derives its chill, shard and shatter figures from that power
 * with fixed multipliers, next to literal field and count numbers that the entity is not given.
 * The base onCast runs afterward on every side.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.IceAgeEntity;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Ice Age: a frozen field raised at the aimed ground point. */
public class IceAgeSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("ice_age");

    /**
     * Reach handed to Aim.ground; the same as Full Bloom's.
     */
    private static final float RANGE = 40f;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ICE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(190.0D)
            .build();

    public IceAgeSpell() {
        this.baseManaCost = 600;
        this.manaCostPerLevel = 120;
        this.baseSpellPower = 22;
        this.spellPowerPerLevel = 6;
        this.castTime = 50;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public Vector3f getTargetingColor() { return new Vector3f(0.55f, 0.85f, 1.0f); }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float p = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.ice_age.field", Utils.stringTruncation(56.0D, 0), Utils.stringTruncation(9.0D, 0)),
                Component.translatable("ui.evdalix.ice_age.chill", Utils.stringTruncation(p * 0.08f * 2f, 1)),
                Component.translatable("ui.evdalix.ice_age.shards", 28, Utils.stringTruncation(p * 0.55f, 1)),
                Component.translatable("ui.evdalix.ice_age.shatter", Utils.stringTruncation(p * 1.6f, 1), Utils.stringTruncation(35.000003814697266D, 0))
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (world instanceof ServerLevel level) {
            Vec3 at = Aim.ground(level, caster, RANGE);
            // Spell power is read at cast time and handed to the entity as a number.
            level.addFreshEntity(new IceAgeEntity(level, caster, at, getSpellPower(spellLevel, caster)));
        }
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
