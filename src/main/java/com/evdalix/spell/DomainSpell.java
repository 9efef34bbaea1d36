/*
 * Base for the Domain spells: a subclass supplies raise, which builds its FieldEntity, and
 * describe, which supplies its own tooltip lines. On a server level, onCast first discards every
 * FieldEntity within 75 blocks of the caster's bounding box whose raisedBy(caster) is true. It
 * then asks raise for the new entity at Aim.beneath and spawns it with the current spell power.
 * getUniqueInfo places the subclass lines between a shared opening line and shared closing lines.
 */
package com.evdalix.spell;

import com.evdalix.entity.FieldEntity;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.api.util.Utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Shared core of the Domain spells: each raises a FieldEntity on the ground beneath the caster. */
public abstract class DomainSpell extends AbstractSpell {

    /**
     * Used here only for the radius tooltip line; raise is not given this value.
     */
    public static final float RADIUS = 30f;

    /** Raise this Domain's entity at {@code floor} for {@code caster}. */
    protected abstract FieldEntity raise(ServerLevel level, Vec3 floor, LivingEntity caster, float power);

    /** This Domain's effect lines (the shared lines are added in getUniqueInfo). */
    protected abstract List<MutableComponent> describe();

    @Override public CastType getCastType() { return CastType.LONG; }
    @Override public AnimationHolder getCastStartAnimation() { return SpellAnimations.ANIMATION_LONG_CAST; }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // A mutable list is needed because describe's lines are spliced in. The order stays fixed:
        // terrain, the subclass lines, then stand, clash, duration and radius.
        List<MutableComponent> info = new ArrayList<>();
        info.add(Component.translatable("ui.evdalix.field.terrain"));
        info.addAll(describe());
        info.add(Component.translatable("ui.evdalix.field.stand"));
        // Clash shows the spell power for this level and caster, cut to one decimal.
        info.add(Component.translatable("ui.evdalix.field.clash", Utils.stringTruncation(getSpellPower(spellLevel, caster), 1)));
        // The 60 is a display literal; nothing in onCast passes a duration to raise.
        info.add(Component.translatable("ui.evdalix.field.duration", Utils.stringTruncation(60.0D, 0)));
        info.add(Component.translatable("ui.evdalix.field.radius", Utils.stringTruncation(RADIUS, 0)));
        return info;
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (world instanceof ServerLevel level) {
            // One Domain at a time: re-casting replaces the standing one rather than stacking.
            level.getEntitiesOfClass(FieldEntity.class, caster.getBoundingBox().inflate(75.0D),
                    f -> f.raisedBy(caster)).forEach(Entity::discard);
            // The field is placed at the ground under the caster, not at an aimed point as the
            // other field spells do.
            Vec3 floor = Aim.beneath(level, caster);
            // The entity that raise returns is spawned as is, so raise should return a fresh,
            // unspawned entity.
            level.addFreshEntity(raise(level, floor, caster, getSpellPower(spellLevel, caster)));
        }
        super.onCast(world, spellLevel, caster, castSource, playerMagicData);
    }
}
