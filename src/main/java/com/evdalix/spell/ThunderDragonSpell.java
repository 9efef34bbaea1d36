/*
 * Defines a long-cast lightning spell that needs a living target. checkPreCastConditions refuses
 * the cast when Aim.target finds no target within 48 blocks. onCast then repeats that lookup on
 * the server and hands the result to a new ThunderDragonEntity, together with the level's spell
 * power. Because the lookup is repeated, the entity receives the result of the second lookup, not
 * the first. The tooltip derives per-strike, body and finale damage from that same power and shows
 * RANGE as the reach.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.ThunderDragonEntity;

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
 * THUNDER DRAGON
 *
 * A dragon of lightning manifests at cast and seeks a target marked
 * within range. Casting requires such a target.
 */
public class ThunderDragonSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("thunder_dragon");

    /**
     * Built once per spell instance: legendary minimum rarity, lightning school, levels 1 to 5 and
     * a 190-second cooldown.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.LIGHTNING_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(190)
            .build();

    /**
     * Search distance shared by the pre-cast check, the cast-time lookup and the reach line of the
     * tooltip, so changing it moves all three together.
     */
    private static final float RANGE = 48f;

    /**
     * Costs and power rise linearly per level; at level 5 the base mana cost is 580 + 115 * 4 =
     * 1040 and the base power 20 + 6 * 4 = 44.
     */
    public ThunderDragonSpell() {
        this.baseManaCost = 580;
        this.manaCostPerLevel = 115;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 6;
        this.castTime = 50;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override
    public Vector3f getTargetingColor() {
        return new Vector3f(0.55f, 0.85f, 1.0f);
    }

    @Override
    public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        // Body shows power * 0.15 * 4, which is 60% of power, and the finale three times power;
        // with power 40 these read 24.0 and 120.0.
        float power = getSpellPower(level, caster);
        // A quarter of the power per strike; with power 40 this is 10.0, and the strike line's
        // second figure is 10 * 2.32 = 23.2.
        float perSeek = power * 0.25f;
        // The reach shown is the same RANGE used to choose the target.
        return List.of(
                Component.translatable("ui.evdalix.thunder_dragon.aim"),
                Component.translatable("ui.evdalix.thunder_dragon.strikes", 12,
                        Utils.stringTruncation(perSeek, 1), Utils.stringTruncation(perSeek * 2.32f, 1)),
                Component.translatable("ui.evdalix.thunder_dragon.body", Utils.stringTruncation(power * 0.15f * 4, 1)),
                Component.translatable("ui.evdalix.thunder_dragon.finale",
                        Utils.stringTruncation(power * 3.0f, 1), Utils.stringTruncation(30f, 0)),
                Component.translatable("ui.evdalix.thunder_dragon.reach", Utils.stringTruncation(RANGE, 0))
        );
    }

    @Override
    public boolean checkPreCastConditions(Level world, int level, LivingEntity caster, MagicData data) {
        // A false result stops the cast from starting; it takes the plain Level, so it runs on
        // whichever side calls it rather than only on the server.
        return Aim.target(world, caster, RANGE) != null;
    }

    @Override
    public void onCast(Level world, int level, LivingEntity caster, CastSource source, MagicData data) {
        if (world instanceof ServerLevel sl) {
            // Lock the target at cast time
            LivingEntity foe = Aim.target(sl, caster, RANGE);
            // The target found at this moment is passed to the entity's constructor along with the
            // caster and the level's spell power.
            sl.addFreshEntity(new ThunderDragonEntity(sl, caster, foe, getSpellPower(level, caster)));
        }
        // Runs after the spawn and outside the server check, so the base-class cast handling
        // happens on both sides.
        super.onCast(world, level, caster, source, data);
    }
}
