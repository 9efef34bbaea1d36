/*
 * Defines a legendary Blood spell, cast as a long cast, that spawns a ThreadsEntity built from the
 * caster alone, with no aimed point. On the server, onCast passes the entity only the caster and
 * the computed spell power, so every other tuning value lives in ThreadsEntity. getUniqueInfo
 * shows fixed figures alongside fractions of spell power.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.ThreadsEntity;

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
 * Crimson Threads — Blood. Spawns threads bound to the caster that drain what they
 * reach and heal the caster.
 */
public class CrimsonThreadsSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("crimson_threads");
    /**
     * Sets level cap 5 and a 180-second cooldown.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY).setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(5).setCooldownSeconds(180).build();

    /**
     * The cast time of 40 is the shortest of the long casts in these files; Black Coffin uses 90
     * and Colosseum 70.
     */
    public CrimsonThreadsSpell() {
        this.baseManaCost = 580; this.manaCostPerLevel = 115; this.baseSpellPower = 20; this.spellPowerPerLevel = 6;
        this.castTime = 40;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public Vector3f getTargetingColor() { return new Vector3f(0.85f, 0.05f, 0.1f); }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        // The 40, 8, 4 and 35 here are literals used only for display. The shown code passes none
        // of them to ThreadsEntity, so they must be kept in step with it by hand. The drain figure
        // is power × 0.15 × 2, so a power of 20 shows 6.0. The snap figure is power × 1.2, which
        // gives 24.0 at the same power.
        return List.of(
                Component.translatable("ui.evdalix.crimson_threads.reach", Utils.stringTruncation(40.0, 0),
                        Utils.stringTruncation(8.0, 0)),
                Component.translatable("ui.evdalix.crimson_threads.drain", Utils.stringTruncation(power * 0.15f * 2.0f, 1),
                        Utils.stringTruncation(4.0, 0)),
                Component.translatable("ui.evdalix.crimson_threads.heal", Utils.stringTruncation(35.0, 0)),
                Component.translatable("ui.evdalix.crimson_threads.snap", Utils.stringTruncation(power * 1.2f, 1)));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Unlike the aimed spells, this one makes no Aim call, so placement is left to the entity,
        // which receives the caster.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.addFreshEntity(new ThreadsEntity(serverLevel, entity, getSpellPower(spellLevel, entity)));
        }
        // Runs after the spawn on both sides, as in the other spells.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
