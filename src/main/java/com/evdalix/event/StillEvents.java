package com.evdalix.event;

import com.evdalix.entity.StillnessEntity;
import com.evdalix.registry.GsDamage;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** The edges of {@link StillnessEntity}: frozen in, and damage soaked up. */
@EventBusSubscriber(modid = "evdalix")
public final class StillEvents {

    private StillEvents() {
    }

    /** Anything living that a stillness field holds skips its tick entirely. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onLivingTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre event) {
        if (event.getEntity() instanceof net.minecraft.world.entity.LivingEntity living
                && StillnessEntity.held(living)) {
            event.setCanceled(true);
        }
    }

    /**
     * Damage to something held in a field, other than the field's own, is
     * offered to the field; if it absorbs it, the damage is cancelled.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onAttack(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        LivingEntity struck = event.getEntity();
        // The field's own damage passes straight through, so it is never offered back to itself.
        if (struck.level().isClientSide || event.getSource().is(GsDamage.STILLED_WORLD)) {
            return;
        }
        StillnessEntity field = StillnessEntity.holder(struck);
        if (field == null) {
            return;
        }
        // The field alone decides whether it soaks up the amount. Unabsorbed damage goes ahead
        // unchanged.
        if (field.absorb(struck, event.getAmount())) {
            event.setCanceled(true);
        }
    }
}
