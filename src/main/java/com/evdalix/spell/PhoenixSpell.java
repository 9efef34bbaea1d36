/*
 * Defines a legendary fire spell that places one PhoenixEntity when a long cast finishes, and does
 * so only on the server. The point it uses comes from Aim.ground, at most RANGE away from the
 * caster. The entity gets the caster and the spell power, and the spell itself does nothing more.
 * The tooltip figures in getUniqueInfo are fixed multiples of that same power, and nothing here
 * ties them to the entity's own numbers.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.PhoenixEntity;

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

/**
 * Phoenix — summons a phoenix entity for the caster, aimed at a ground point
 * within range.
 */
public class PhoenixSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("phoenix");

    /**
     * Distance limit passed to Aim.ground when it picks the point given to the phoenix.
     */
    private static final float RANGE = 48;

    /**
     * Built once per spell instance and handed out unchanged by getDefaultConfig.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.FIRE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(180)
            .build();

    /**
     * Bases for mana and power, with per-level increments added on top. castTime is in ticks, so
     * 50 is two and a half seconds at 20 ticks per second.
     */
    public PhoenixSpell() {
        this.baseManaCost = 560;
        this.manaCostPerLevel = 115;
        this.baseSpellPower = 21;
        this.spellPowerPerLevel = 6;
        this.castTime = 50;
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
        return new Vector3f(1.0f, 0.45f, 0.08f);
    }

    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_LONG_CAST;
    }

    /**
     * Tooltip lines scale with power. For a power of 20, the dive line shows 48.0, the rings line
     * shows 20 * 0.14 * 2 = 5.6 and the wings line shows 7.0. The 16, 34 and 20 arguments stay the
     * same at every level.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.phoenix.dive",
                        Utils.stringTruncation(power * 2.4f, 1),
                        Utils.stringTruncation(16.0, 0)),
                Component.translatable("ui.evdalix.phoenix.rings",
                        Utils.stringTruncation(power * 0.14f * 2.0f, 1)),
                Component.translatable("ui.evdalix.phoenix.wings",
                        Utils.stringTruncation(power * 0.35f, 1)),
                Component.translatable("ui.evdalix.phoenix.laps",
                        Utils.stringTruncation(34.0, 0),
                        Utils.stringTruncation(20.0, 0)));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
            CastSource castSource, MagicData playerMagicData) {
        // Only the server spawns the entity. On the client this branch is skipped and only the
        // superclass call runs.
        if (level instanceof ServerLevel serverLevel) {
            Vec3 pivot = Aim.ground(serverLevel, entity, RANGE);
            serverLevel.addFreshEntity(new PhoenixEntity(serverLevel, entity, pivot,
                    getSpellPower(spellLevel, entity)));
        }
        // Called after the spawn so the base spell's own cast handling still runs on both sides.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
