package com.evdalix.effect;

import com.evdalix.EvdaLix;

import io.redspace.ironsspellbooks.api.entity.IMagicEntity;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.Utils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The Gaze's hold: you cannot move and you cannot cast.
 *
 * Movement is held by the same attribute pair the Bound effect uses, plus
 * {@link Restraint}; casting is cancelled every server tick.
 */
public class TransfixedEffect extends MobEffect {

    public static final int COLOUR = 0x6B2ECB;

    public TransfixedEffect() {
        super(MobEffectCategory.HARMFUL, COLOUR);
        // The same shape the Bound effect uses: the hold is a number on the mob.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, EvdaLix.id("transfixed_hold"), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, EvdaLix.id("transfixed_hover"), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * This ticks every tick, so a cast is cancelled within one tick of starting.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int ticksRemaining, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity target, int amplifier) {
        // hold() does its own side check, so it is also safe to call from outside this effect.
        hold(target);
        return true;
    }

    /**
     * Fixed and quiet, together: pins the target and cancels any cast it has
     * running.
     */
    public static void hold(final LivingEntity target) {
        // Server side owns the entity.
        if (target.level().isClientSide) return;
        Restraint.pin(target);
        silence(target);
    }

    /**
     * Players keep their cast state in MagicData, while mobs implement IMagicEntity. Anything that
     * is neither has nothing to cancel. Checking isCasting first means nothing is cancelled when
     * no cast is running.
     */
    private static void silence(final LivingEntity target) {
        if (target instanceof final ServerPlayer player) {
            if (MagicData.getPlayerMagicData(player).isCasting())
                Utils.serverSideCancelCast(player);
        } else if (target instanceof final IMagicEntity caster) {
            if (caster.isCasting()) caster.cancelCast();
        }
    }
}
