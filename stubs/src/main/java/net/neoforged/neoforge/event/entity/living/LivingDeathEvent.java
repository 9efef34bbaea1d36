// Stand-in for NeoForge's LivingDeathEvent: posted when a living entity dies (cancel keeps it alive), written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDeathEvent extends LivingEvent implements ICancellableEvent {
    public LivingDeathEvent(LivingEntity entity, DamageSource source) { super(entity); }
}
