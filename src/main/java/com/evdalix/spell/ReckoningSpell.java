/*
 * Runs a held star through a long cast, and ReckoningEntity.held is the one lookup that links each
 * phase. When the cast starts, the server lights a star. During the cast it re-lights one every
 * PATROL ticks if none is held. A finished cast sends the held star to a ground point within
 * RANGE, and a cancelled cast makes it fizzle. light returns the star already held instead of
 * spawning another, so calling it again is harmless. A new star gets the spell power, the level's
 * radius and the effective cast time.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.ReckoningEntity;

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
 * Reckoning — a star lit for the caster when the cast starts and kept lit
 * while casting. Finishing the cast releases it at the aimed ground point;
 * cancelling the cast fizzles it.
 */
public class ReckoningSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("reckoning");

    /**
     * Distance limit for Aim.ground when it chooses where the star is released.
     */
    private static final float RANGE = 40;
    /**
     * Radius at level 1. Each further level adds RADIUS_PER_LEVEL, as computed in radius.
     */
    private static final float BASE_RADIUS = 12;
    private static final float RADIUS_PER_LEVEL = 1;
    private static final int PATROL = 10; // ticks between checks that the star is still lit

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.HOLY_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(180)
            .build();

    public ReckoningSpell() {
        this.baseManaCost = 560;
        this.manaCostPerLevel = 120;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 6;
        this.castTime = 100; // the charge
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
        return new Vector3f(1.0f, 0.95f, 0.72f);
    }

    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_LONG_CAST;
    }

    /**
     * Linear in level: level 1 gives 12 and level 5 gives 12 + 1 * 4 = 16. Nothing clamps the
     * input, so level 0 would give 11.
     */
    public float radius(int spellLevel) {
        return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1);
    }

    /**
     * For a power of 20, the blow line shows 92.0 and the undead line shows 2.5 times that, 230.0.
     * The burn line shows 20 * 0.2 * 2 = 8.0. The duration of 7 is fixed, and the radius comes
     * from radius so it matches the star.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.reckoning.blow",
                        Utils.stringTruncation(power * 4.6f, 1)),
                Component.translatable("ui.evdalix.reckoning.undead",
                        Utils.stringTruncation(power * 4.6f
                                * 2.5f, 1)),
                Component.translatable("ui.evdalix.reckoning.burn",
                        Utils.stringTruncation(power * 0.2f
                                * 2.0f, 1)),
                Component.translatable("ui.evdalix.reckoning.duration",
                        Utils.stringTruncation(7.0, 0)),
                Component.translatable("ui.evdalix.reckoning.radius",
                        Utils.stringTruncation(radius(spellLevel), 0)));
    }

    /**
     * Lights the star as soon as the charge begins, so it exists for the whole cast.
     */
    @Override
    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity,
            MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            light(serverLevel, spellLevel, entity);
        }
        super.onServerPreCast(level, spellLevel, entity, playerMagicData);
    }

    @Override
    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity,
            MagicData playerMagicData) {
        // The test uses the caster's own tickCount, so it runs on one tick in ten rather than
        // every tick. Each run spawns a star only when held finds none.
        if (level instanceof ServerLevel serverLevel && entity.tickCount % PATROL == 0) {
            light(serverLevel, spellLevel, entity);
        }
        super.onServerCastTick(level, spellLevel, entity, playerMagicData);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
            CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            // The target is read at release time, so where the caster aims at the end of the
            // charge decides where the star goes.
            Vec3 target = Aim.ground(serverLevel, entity, RANGE);
            ReckoningEntity star = ReckoningEntity.held(serverLevel, entity);
            if (star == null) {
                // no star held yet: light one now so the release still happens
                star = light(serverLevel, spellLevel, entity);
            }
            if (star != null) {
                star.release(target);
            }
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    @Override
    public void onServerCastComplete(Level level, int spellLevel, LivingEntity entity,
            MagicData playerMagicData, boolean cancelled) {
        // Only a cancelled cast fizzles the star. A completed cast leaves it as onCast left it.
        if (cancelled && level instanceof ServerLevel serverLevel) {
            ReckoningEntity star = ReckoningEntity.held(serverLevel, entity);
            if (star != null) {
                star.fizzle();
            }
        }
        super.onServerCastComplete(level, spellLevel, entity, playerMagicData, cancelled);
    }

    /**
     * Returns the held star if there is one; otherwise it creates, adds and returns a new one. The
     * new star gets the effective cast time for this caster, not the raw castTime field.
     */
    private ReckoningEntity light(ServerLevel level, int spellLevel, LivingEntity entity) {
        ReckoningEntity existing = ReckoningEntity.held(level, entity);
        if (existing != null) {
            return existing;
        }
        ReckoningEntity star = new ReckoningEntity(level, entity,
                getSpellPower(spellLevel, entity), radius(spellLevel),
                getEffectiveCastTime(spellLevel, entity));
        level.addFreshEntity(star);
        return star;
    }
}
