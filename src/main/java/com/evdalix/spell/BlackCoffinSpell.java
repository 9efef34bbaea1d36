/*
 * Defines a legendary Eldritch spell, cast as a long cast, that on the server spawns a
 * CoffinEntity on the ground at the aimed point. onCast asks Aim.ground for a point within 32
 * blocks. It then hands the new entity the caster, the computed spell power and the half-extent
 * from half, which grows with level. getUniqueInfo builds the tooltip from the same power and
 * half. The 0.28 and 2.5 multipliers in the tooltip are applied to power only for display in the
 * shown code.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.CoffinEntity;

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
 * Black Coffin — Eldritch. Raises a coffin on the ground at the aimed point, sized by
 * spell level.
 */
public class BlackCoffinSpell extends AbstractSpell {
    public static final ResourceLocation ID = EvdaLix.id("black_coffin");

    /**
     * Caps the spell at level 5 and sets a 190-second cooldown. The maxLevel also fixes the level
     * of the creative-tab scroll.
     */
    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ELDRITCH_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(190)
            .build();

    /** Place reach. */
    private static final float RANGE = 32f;
    /** Footprint half-extent, growing per level. */
    private static final float BASE_HALF = 4.5f;
    private static final float HALF_PER_LEVEL = 0.5f;

    /**
     * These fields feed AbstractSpell's mana, power and cast-time calculations, so the
     * getSpellPower calls in onCast and getUniqueInfo depend on them.
     */
    public BlackCoffinSpell() {
        this.baseManaCost = 580;
        this.manaCostPerLevel = 120;
        this.baseSpellPower = 22;
        this.spellPowerPerLevel = 7;
        this.castTime = 90;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }

    @Override public Vector3f getTargetingColor() { return new Vector3f(0.72f, 0.28f, 0.98f); }

    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * Linear in level: level 1 gives 4.5, and level 5 gives 4.5 + 0.5 × 4 = 6.5. A level of 0
     * would give 4.0.
     */
    public float half(int spellLevel) { return BASE_HALF + HALF_PER_LEVEL * (spellLevel - 1); }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float power = getSpellPower(spellLevel, caster);
        // The size entry shows the footprint as twice the half-extent by 2.6 times it. At level 1
        // that is 9 by 11.7, before formatting to zero decimals.
        return List.of(
                Component.translatable("ui.evdalix.black_coffin.spear", 24,
                        Utils.stringTruncation(power * 0.28f, 1)),
                Component.translatable("ui.evdalix.black_coffin.rupture", Utils.stringTruncation(power * 2.5f, 1)),
                Component.translatable("ui.evdalix.black_coffin.hold"),
                Component.translatable("ui.evdalix.black_coffin.pull"),
                Component.translatable("ui.evdalix.black_coffin.size",
                        Utils.stringTruncation(half(spellLevel) * 2, 0), Utils.stringTruncation(half(spellLevel) * 2.6f, 0)));
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server spawns the coffin. On the client this block is skipped and only the
        // superclass handling runs.
        if (level instanceof ServerLevel serverLevel) {
            Vec3 target = Aim.ground(serverLevel, entity, RANGE);
            serverLevel.addFreshEntity(new CoffinEntity(serverLevel, target, entity,
                    getSpellPower(spellLevel, entity), half(spellLevel)));
        }
        // The superclass call comes after the spawn and runs on both sides.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
