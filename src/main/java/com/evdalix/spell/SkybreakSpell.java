/*
 * Defines a legendary lightning spell whose finished long cast spawns one BoltEntity on the
 * server. The bolt sits at a ground point from Aim.ground, at most RANGE away, and carries the
 * caster, the spell power and a radius based on level. radius feeds both the entity and the
 * tooltip, so the two always agree on that figure. The other tooltip figures are fixed multiples
 * of power, or constants set only here.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.BoltEntity;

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

/** Targeted lightning strike at an aimed ground point. */
public class SkybreakSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("skybreak");

    private static final float RANGE = 48;
    /**
     * radius(1) is 40 and radius(5) is 40 + 2 * 4 = 48, the same as RANGE at the top level.
     */
    private static final float BASE_RADIUS = 40;
    private static final float RADIUS_PER_LEVEL = 2;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.LIGHTNING_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(200)
            .build();

    public SkybreakSpell() {
        this.baseManaCost = 600;
        this.manaCostPerLevel = 120;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 6;
        // 70 ticks of charge before onCast runs, three and a half seconds at 20 ticks per second.
        this.castTime = 70;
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
        return new Vector3f(0.72f, 0.86f, 1.0f);
    }

    public AnimationHolder getCastStartAnimation() {
        // Raised-hand charge animation, unlike the long-cast animation the other spells in this
        // package use.
        return SpellAnimations.CHARGE_RAISED_HAND;
    }

    public float radius(int spellLevel) {
        return BASE_RADIUS + RADIUS_PER_LEVEL * (spellLevel - 1);
    }

    /**
     * For a power of 20, the strike line shows 70.0 and the column line shows 104.0. The column
     * line's 16 is passed as a raw integer, not truncated text. The delay of 3.5 is fixed, and the
     * shelter line takes no arguments.
     */
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.skybreak.strike", Utils.stringTruncation(power * 3.5f, 1)),
                Component.translatable("ui.evdalix.skybreak.column",
                        Utils.stringTruncation(power * 5.2f, 1), 16),
                Component.translatable("ui.evdalix.skybreak.radius", Utils.stringTruncation(radius(spellLevel), 0)),
                Component.translatable("ui.evdalix.skybreak.delay", Utils.stringTruncation(3.5, 1)),
                Component.translatable("ui.evdalix.skybreak.shelter"));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
                       CastSource castSource, MagicData playerMagicData) {
        // Only the server builds and adds the bolt. On the client, only the superclass call runs.
        if (level instanceof ServerLevel serverLevel) {
            Vec3 target = Aim.ground(serverLevel, entity, RANGE);
            BoltEntity bolt = new BoltEntity(serverLevel, target, entity,
                    getSpellPower(spellLevel, entity), radius(spellLevel));
            serverLevel.addFreshEntity(bolt);
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
