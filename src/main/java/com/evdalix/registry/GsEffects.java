/*
 * Registers two mob effects, transfixed and bound, and gives the rest of the mod one place to test
 * and apply them. Checks read the target's active effects. hold and bind both go through apply,
 * which adds the effect, pushes an update packet to clients and reports whether the effect was
 * new. register must be called with the mod event bus before the holders resolve.
 */
package com.evdalix.registry;

import com.evdalix.effect.BoundEffect;
import com.evdalix.effect.TransfixedEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GsEffects {

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "evdalix");

    public static final DeferredHolder<MobEffect, TransfixedEffect> TRANSFIXED =
            EFFECTS.register("transfixed", TransfixedEffect::new);

    public static final DeferredHolder<MobEffect, BoundEffect> BOUND =
            EFFECTS.register("bound", BoundEffect::new);

    public static void register(IEventBus modBus) {
        EFFECTS.register(modBus);
    }

    // Reading state from anywhere

    public static boolean transfixed(LivingEntity target) {
        return target.hasEffect(TRANSFIXED);
    }

    public static boolean bound(LivingEntity target) {
        return target.hasEffect(BOUND);
    }

    /** Either imprisonment. */
    public static boolean pinned(LivingEntity target) {
        return transfixed(target) || bound(target);
    }

    /**
     * This returns the remaining ticks of the transfixed effect only; bound is not counted, and an
     * absent effect gives 0.
     */
    public static int held(LivingEntity target) {
        MobEffectInstance live = target.getEffect(TRANSFIXED);
        return live == null ? 0 : live.getDuration();
    }

    // Applying from any path

    public static boolean hold(ServerLevel level, LivingEntity target, int ticks) {
        return apply(level, target, TRANSFIXED, ticks);
    }

    public static boolean bind(ServerLevel level, LivingEntity target, int ticks) {
        return apply(level, target, BOUND, ticks);
    }

    private static boolean apply(ServerLevel level, LivingEntity target, Holder<MobEffect> effect, int ticks) {
        // This is read before adding, because afterward the effect is present whenever the add
        // succeeded.
        boolean fresh = !target.hasEffect(effect);

        // Amplifier 0, not ambient, no particles, icon shown.
        target.addEffect(new MobEffectInstance(effect, ticks, 0, false, false, true));

        MobEffectInstance live = target.getEffect(effect);
        // The add can be refused, in which case no packet is sent and the result is false.
        if (live == null) {
            return false;
        }

        // The update goes to players tracking the target and, if the target is a player, to the
        // target as well.
        level.getChunkSource().broadcastAndSend(target,
                new ClientboundUpdateMobEffectPacket(target.getId(), live, false));

        // True only for a first application; applying to a target that already has the effect
        // returns false.
        return fresh;
    }

    private GsEffects() {}
}
