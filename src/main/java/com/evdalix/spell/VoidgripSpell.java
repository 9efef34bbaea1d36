/*
 * Defines a long-cast ender spell that, on the server, spawns a GripEntity at the ground point
 * aimed at within 32 blocks. The entity is passed the level's spell power and a level-scaled
 * radius. The radius method is shared by the tooltip and the spawn, so both use the same size for
 * a given level. The slam and splash figures in the tooltip are multiples of the spell power,
 * while the lift and hold numbers are fixed literals and the other lines are plain translated
 * text.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.GripEntity;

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
 * VOIDGRIP
 *
 * The void grips a region at a point the caster marks. Those within
 * it are lifted, held, and then slammed down.
 *
 * Level scales radius.
 */
public class VoidgripSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("voidgrip");

    /**
     * Farthest distance, in blocks, that Aim.ground may search for the anchor point.
     */
    private static final float RANGE = 32f;
    /**
     * Radius at level 1; RADIUS_PER_LEVEL is added once for each level above that.
     */
    private static final float BASE_RADIUS = 30f;
    private static final float RADIUS_PER_LEVEL = 2f;

    /**
     * Built once per spell instance: legendary minimum rarity, ender school, levels 1 to 5 and a
     * 220-second cooldown.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ENDER_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(220)
            .build();

    /**
     * Costs and power rise linearly per level; at level 5 the base mana cost is 680 + 140 * 4 =
     * 1240 and the base power 24 + 7 * 4 = 52.
     */
    public VoidgripSpell() {
        this.baseManaCost = 680;
        this.manaCostPerLevel = 140;
        this.baseSpellPower = 24;
        this.spellPowerPerLevel = 7;
        this.castTime = 70;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override
    public Vector3f getTargetingColor() {
        return new Vector3f(0.66f, 0.26f, 0.96f);   // void purple
    }

    @Override
    public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Linear in level: level 1 gives 30 blocks and level 5 gives 30 + 2 * 4 = 38; the formula
     * assumes levels start at 1.
     */
    public float radius(int level) { return BASE_RADIUS + RADIUS_PER_LEVEL * (level - 1); }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        // Slam shows 4.8 times this power and splash 1.3 times it; with a power of 24 the lines
        // read 115.2 and 31.2.
        float slam = getSpellPower(level, caster);
        return List.of(
                Component.translatable("ui.evdalix.voidgrip.isles"),
                Component.translatable("ui.evdalix.voidgrip.lift", Utils.stringTruncation(30.0, 0)),
                Component.translatable("ui.evdalix.voidgrip.hold", Utils.stringTruncation(3.0, 0)),
                Component.translatable("ui.evdalix.voidgrip.slam", Utils.stringTruncation(slam * 4.8f, 1)),
                Component.translatable("ui.evdalix.voidgrip.splash", Utils.stringTruncation(slam * 1.3f, 1)),
                Component.translatable("ui.evdalix.voidgrip.window"),
                Component.translatable("ui.evdalix.voidgrip.radius", Utils.stringTruncation(radius(level), 0))
        );
    }

    @Override
    public void onCast(Level world, int level, LivingEntity caster, CastSource source, MagicData data) {
        if (world instanceof ServerLevel sl) {
            // Anchor at aimed ground.
            Vec3 hit = Aim.ground(sl, caster, RANGE);
            // Position, owner, power and radius are all fixed here at cast time and handed to the
            // new GripEntity in one constructor call.
            sl.addFreshEntity(new GripEntity(sl, hit, caster, getSpellPower(level, caster), radius(level)));
        }
        // Runs after the spawn and outside the server check, so the base-class cast handling
        // happens on both sides.
        super.onCast(world, level, caster, source, data);
    }
}
