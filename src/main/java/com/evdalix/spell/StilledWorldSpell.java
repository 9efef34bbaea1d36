/*
 * Defines a legendary ice spell whose finished long cast spawns one StillnessEntity on the server.
 * The entity gets only the caster and the spell power. Unlike the aimed spells here, no range or
 * target position is chosen or passed to it. The tooltip uses the same power for one line; its
 * other figures are constants.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.StillnessEntity;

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

import org.joml.Vector3f;

/**
 * Stilled World — spawns a stillness entity for the caster, scaled by spell power.
 */
public class StilledWorldSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("stilled_world");

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ICE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(200)
            .build();

    /**
     * Highest base mana of the spells in this package at 620, and the shortest charge: 30 ticks,
     * one and a half seconds.
     */
    public StilledWorldSpell() {
        this.baseManaCost = 620;
        this.manaCostPerLevel = 120;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 6;
        this.castTime = 30;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return ID;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return config;
    }

    public CastType getCastType() {
        return CastType.LONG;
    }

    public Vector3f getTargetingColor() {
        return new Vector3f(0.70f, 0.90f, 1.0f);
    }

    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_LONG_CAST;
    }

    /**
     * Only the shatter line scales: a power of 20 gives 50.0 and a power of 44 gives 110.0. The
     * 40, 8 and 2.5 arguments stay the same at every level.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.stilled_world.stop",
                        Utils.stringTruncation(40.0, 0),
                        Utils.stringTruncation(8.0, 0)),
                Component.translatable("ui.evdalix.stilled_world.written", Utils.stringTruncation(2.5, 1)),
                Component.translatable("ui.evdalix.stilled_world.shatter",
                        Utils.stringTruncation(power * 2.5f, 1)));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
                       CastSource castSource, MagicData playerMagicData) {
        // Spawning happens only on the server. The client goes straight to the superclass call.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.addFreshEntity(new StillnessEntity(serverLevel, entity,
                    getSpellPower(spellLevel, entity)));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
