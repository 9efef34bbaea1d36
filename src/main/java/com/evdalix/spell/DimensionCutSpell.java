/*
 * Registers a long-cast Ender spell that, only on a server level, spawns a CleaveEntity at the
 * ground point Aim.ground picks within 32 blocks. The entity is turned to the caster's yaw and
 * carries the current spell power. getUniqueInfo builds its tooltip from that same power, next to
 * some fixed figures that are not read from the entity. The base onCast runs after the spawn
 * whether or not the level is a server level.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.CleaveEntity;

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

/** Dimension Cut: a tear in space. Opens a cleave at the aimed ground point, running along the caster's heading. */
public class DimensionCutSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("dimension_cut");

    /**
     * Reach handed to Aim.ground when it picks the point where the cut is anchored.
     */
    private static final float RANGE = 32f;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ENDER_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(170.0D)
            .build();

    public DimensionCutSpell() {
        this.baseManaCost = 560;
        this.manaCostPerLevel = 110;
        this.baseSpellPower = 22;
        this.spellPowerPerLevel = 6;
        this.castTime = 30;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public Vector3f getTargetingColor() { return new Vector3f(0.7f, 0.4f, 1.0f); }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Tooltip values scale with spell power. If getSpellPower returns 22, the cut line reads 66
     * and the tear line 5.2 (22 × 0.12 × 2 = 5.28, cut to one decimal). The 100 and 3.0 figures
     * are display literals; CleaveEntity receives no such values from here.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float p = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.dimension_cut.line", Utils.stringTruncation(100.0D, 0)),
                Component.translatable("ui.evdalix.dimension_cut.cut", Utils.stringTruncation(p * 3f, 1)),
                Component.translatable("ui.evdalix.dimension_cut.tear", Utils.stringTruncation(3.0D, 1), Utils.stringTruncation(p * 0.12f * 2f, 1)),
                Component.translatable("ui.evdalix.dimension_cut.snap", Utils.stringTruncation(p * 1.2f, 1))
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // On a client level this branch is skipped and only the super call below runs, so the
        // entity is created once, server-side.
        if (world instanceof ServerLevel level) {
            Vec3 at = Aim.ground(level, caster, RANGE);
            // getYRot is in degrees and the entity is given radians, so a yaw of 90 becomes about
            // 1.571 and a yaw of 180 about 3.142.
            float facing = (float) Math.toRadians(caster.getYRot());
            // Spell power is read at cast time and handed over as a number, so later changes to
            // the caster's power do not reach the spawned cut.
            level.addFreshEntity(new CleaveEntity(level, caster, at, facing, getSpellPower(spellLevel, caster)));
        }
        // Placed after the server branch and outside it, so the base class handling runs on every
        // side and after the entity exists.
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
