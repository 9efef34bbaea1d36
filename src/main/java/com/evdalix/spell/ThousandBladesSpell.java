/*
 * Defines a long-cast evocation spell that, on the server, spawns an ArsenalEntity at the caster,
 * handing it the level's spell power and the caster's current yaw. This class only builds the
 * tooltip and performs the spawn; everything after the cast is left to that entity. The tooltip's
 * two damage figures come from the same spell power: 7.5% of it per blade and 160% of it for the
 * closing blade. The blade count, duration, reach and the last colossus figure are fixed literals,
 * so changing the entity's behaviour does not update them.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.ArsenalEntity;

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
 * ARSENAL — THE HUNT OF ARMS
 *
 * An arsenal manifests at the caster and releases 120 blades over
 * 8 seconds. Each blade hunts a living thing within reach. The storm
 * ends with a COLOSSUS BLADE. Level scales damage.
 */
public class ThousandBladesSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("thousand_blades");

    /**
     * Built once per spell instance: legendary minimum rarity, evocation school, levels 1 to 5 and
     * a 175-second cooldown.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(175)
            .build();

    /**
     * Costs and power rise linearly per level; at level 5 the base mana cost is 540 + 115 * 4 =
     * 1000 and the base power 22 + 6 * 4 = 46.
     */
    public ThousandBladesSpell() {
        this.baseManaCost = 540;
        this.manaCostPerLevel = 115;
        this.baseSpellPower = 22;
        this.spellPowerPerLevel = 6;
        this.castTime = 40;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override
    public Vector3f getTargetingColor() {
        return new Vector3f(1.0f, 0.82f, 0.36f);                    // gold
    }

    @Override
    public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        // Computed once so both derived damages share one figure; a power of 40 shows 3.0 per
        // blade (40 * 0.075) and 64.0 for the colossus (40 * 1.6).
        float hit = getSpellPower(level, caster);
        // The blade count 120 goes in as a plain integer argument, while every other number passes
        // through Utils.stringTruncation to fix its decimal places.
        return List.of(
                Component.translatable("ui.evdalix.thousand_blades.blades", 120, Utils.stringTruncation(hit * 0.075f, 1)),
                Component.translatable("ui.evdalix.thousand_blades.hunt"),
                Component.translatable("ui.evdalix.thousand_blades.duration", Utils.stringTruncation(8.0, 0)),
                Component.translatable("ui.evdalix.thousand_blades.reach", Utils.stringTruncation(48.0, 0)),
                Component.translatable("ui.evdalix.thousand_blades.colossus", Utils.stringTruncation(hit * 1.6f, 1), Utils.stringTruncation(11.0, 0))
        );
    }

    @Override
    public void onCast(Level world, int level, LivingEntity caster, CastSource source, MagicData data) {
        if (world instanceof ServerLevel sl) {
            // The yaw is sampled once here, at cast time, and passed by value, so the entity
            // receives the facing the caster had at that moment.
            sl.addFreshEntity(new ArsenalEntity(sl, caster, getSpellPower(level, caster), caster.getYRot()));
        }
        // Runs after the spawn and outside the server check, so the base-class cast handling
        // happens on both sides.
        super.onCast(world, level, caster, source, data);
    }
}
