/*
 * Full Bloom, a long-cast Nature spell, spawns a BloomEntity only on a server level. It is placed
 * at the ground point Aim.ground picks within 40 blocks and given the caster, that point and the
 * current spell power. getUniqueInfo computes the wilt and burst figures from that same power with
 * fixed multipliers, next to literal field and timing numbers. The base onCast runs after the
 * spawn on every side.
 */
package com.evdalix.spell;

import com.evdalix.EvdaLix;
import com.evdalix.entity.BloomEntity;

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

/** Full Bloom: a nature field raised at the aimed ground point. */
public class FullBloomSpell extends AbstractSpell {

    public static final ResourceLocation ID = EvdaLix.id("full_bloom");

    /**
     * Reach handed to Aim.ground; longer than the 32 used by Dimension Cut.
     */
    private static final float RANGE = 40f;

    private final DefaultConfig config = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(180.0D)
            .build();

    /**
     * The per-level fields scale mana and spell power on top of these bases; getSpellPower, read
     * in both methods below, reflects them.
     */
    public FullBloomSpell() {
        this.baseManaCost = 560;
        this.manaCostPerLevel = 110;
        this.baseSpellPower = 20;
        this.spellPowerPerLevel = 6;
        this.castTime = 50;
    }

    @Override public ResourceLocation getSpellResource() { return ID; }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public Vector3f getTargetingColor() { return new Vector3f(0.5f, 0.95f, 0.45f); }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    /**
     * With a spell power of 20: wilt 4 and 7, burst 28 and 6. The 48, 9 and 30 figures are
     * display literals. BloomEntity receives only caster, point and power, so changing it will not
     * update these lines.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        float p = getSpellPower(spellLevel, caster);
        return List.of(
                Component.translatable("ui.evdalix.full_bloom.field", Utils.stringTruncation(48.0D, 0), Utils.stringTruncation(9.0D, 0)),
                Component.translatable("ui.evdalix.full_bloom.wilt", Utils.stringTruncation(p * 0.10f * 2f, 1), Utils.stringTruncation(p * 0.35f, 1)),
                Component.translatable("ui.evdalix.full_bloom.heal"),
                Component.translatable("ui.evdalix.full_bloom.burst", Utils.stringTruncation(p * 1.4f, 1), Utils.stringTruncation(30.0D, 0), Utils.stringTruncation(p * 0.3f, 1))
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Only a server level spawns the bloom; the client side reaches the super call alone.
        if (world instanceof ServerLevel level) {
            Vec3 at = Aim.ground(level, caster, RANGE);
            level.addFreshEntity(new BloomEntity(level, caster, at, getSpellPower(spellLevel, caster)));
        }
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
