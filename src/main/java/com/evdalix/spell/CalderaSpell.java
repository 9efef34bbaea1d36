/*
 * Defines a legendary Fire spell built on DomainSpell, supplying only its settings and two
 * overridden hooks. The first, raise, builds the CalderaEntity at a given floor point for a given
 * caster and power. The second, describe, returns the spell's extra tooltip lines.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.CalderaEntity;
import com.evdalix.entity.FieldEntity;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Caldera — Fire. A domain that treats allies and foes inside it differently.
 */
public class CalderaSpell extends DomainSpell {
    public static final ResourceLocation ID = EvdaLix.id("caldera");

    /**
     * Sets max level 5 and a 130-second cooldown, so the creative-tab scroll is written at level
     * 5.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.FIRE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(130)
            .build();

    public CalderaSpell() {
        this.baseManaCost = 420;
        this.manaCostPerLevel = 90;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 8;
        this.castTime = 60;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public Vector3f getTargetingColor() { return new Vector3f(1.0f, 0.42f, 0.1f); }

    @Override
    protected FieldEntity raise(ServerLevel level, Vec3 floor, LivingEntity caster, float power) {
        // The floor point and power arrive from the caller. The fixed 30f is passed unchanged to
        // the entity's constructor on every call, whatever the spell level.
        return new CalderaEntity(level, floor, caster, power, 30f);
    }

    @Override
    protected List<MutableComponent> describe() {
        // Unlike the other spells' tooltip lines here, these take no level or power arguments.
        return List.of(
                Component.translatable("ui.evdalix.caldera.ally"),
                Component.translatable("ui.evdalix.caldera.foe"));
    }
}
