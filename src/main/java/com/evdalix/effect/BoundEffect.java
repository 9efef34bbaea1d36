package com.evdalix.effect;

import com.evdalix.EvdaLix;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Black Coffin's hold.
 *
 * Movement and flying speed are zeroed through attribute modifiers, and
 * {@link Restraint} cancels whatever velocity is left every server tick.
 */
public class BoundEffect extends MobEffect {

    public static final int COLOUR = 0xC8952A;

    public BoundEffect() {
        super(MobEffectCategory.HARMFUL, COLOUR);
        // With ADD_MULTIPLIED_TOTAL the final speed is multiplied by (1 + -1.0) = 0, so speed is
        // zero whatever other modifiers add.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, EvdaLix.id("bound_hold"), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, EvdaLix.id("bound_hover"), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * This runs on every tick, so Restraint gets to cancel velocity before any of it builds up.
     */
    @Override
    public boolean shouldApplyEffectTickThisTick(int ticksRemaining, int amplifier) {
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity target, int amplifier) {
        // Server side only: the side that owns the entity does the pinning.
        if (!target.level().isClientSide) Restraint.pin(target);
        // Returning false would end the effect early.
        return true;
    }
}
