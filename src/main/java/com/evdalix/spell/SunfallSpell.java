/*
 * Defines a legendary fire spell that refuses to start in a dimension without sky light and tells
 * the caster why. Otherwise, a finished long cast spawns one SunEntity at a ground point from
 * Aim.ground, at most RANGE away. The entity gets the caster, the spell power, a radius based on
 * level and the level's sun angle read at the moment of the cast. checkPreCastConditions is the
 * only gate, and onCast does not repeat the sky check.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.SunEntity;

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

/** Targeted solar strike at an aimed ground point; only castable where the dimension has sky light. */
public class SunfallSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("sunfall");

    private static final float RANGE = 48;
    /**
     * radius(1) is 30 and radius(5) is 30 + 2 * 4 = 38.
     */
    private static final float BASE_RADIUS = 30;
    private static final float RADIUS_PER_LEVEL = 2;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.FIRE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(180)
            .build();

    public SunfallSpell() {
        this.baseManaCost = 550;
        this.manaCostPerLevel = 110;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 6;
        this.castTime = 60;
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
        return new Vector3f(1.0f, 0.62f, 0.18f);
    }

    public AnimationHolder getCastStartAnimation() {
        return SpellAnimations.ANIMATION_LONG_CAST;
    }

    public float radius(int spellLevel) {
        return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1);
    }

    /**
     * For a power of 20, the impact line shows 84.0 and the scorch line shows 3.6. The 7 second
     * delay is fixed, and the daylight and warning lines take no arguments.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.sunfall.impact", Utils.stringTruncation(power * 4.2f, 1)),
                Component.translatable("ui.evdalix.sunfall.scorch", Utils.stringTruncation(power * 0.18f, 1)),
                Component.translatable("ui.evdalix.sunfall.radius", Utils.stringTruncation(radius(spellLevel), 0)),
                Component.translatable("ui.evdalix.sunfall.delay", Utils.stringTruncation(7.0, 0)),
                Component.translatable("ui.evdalix.sunfall.daylight"),
                Component.translatable("ui.evdalix.sunfall.warning"));
    }

    /**
     * Returning false stops the cast before it begins. This override does not call the superclass
     * version, so only the sky light test decides the result here.
     */
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Tests the dimension type, not the time of day or whether the caster can see the sky. A
        // roofed spot or night time in a skylit dimension still passes.
        if (!level.dimensionType().hasSkyLight()) {
            tell(entity, "message.evdalix.no_sky");
            return false;
        }
        return true;
    }

    /**
     * Sends the message only when the entity's level is server-side; on the client the call does
     * nothing.
     */
    private void tell(LivingEntity entity, String key) {
        if (!entity.level().isClientSide) {
            entity.sendSystemMessage(Component.translatable(key));
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
                       CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            Vec3 target = Aim.ground(serverLevel, entity, RANGE);
            // The sun angle is read once, at partial tick 0, when the cast completes, and passed
            // to the entity with the target, power and radius.
            SunEntity sun = new SunEntity(serverLevel, target, entity,
                    getSpellPower(spellLevel, entity), radius(spellLevel),
                    serverLevel.getSunAngle(0.0f));
            serverLevel.addFreshEntity(sun);
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
