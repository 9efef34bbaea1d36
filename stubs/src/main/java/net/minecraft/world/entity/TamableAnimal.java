// Stand-in for Minecraft's TamableAnimal: an animal with an owner it is allied to, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends Animal {
    @Nullable private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Nullable public UUID getOwnerUUID() { return ownerUUID; }
    /**
     * In this stub, being tame means only having an owner UUID. Minecraft keeps a separate tame
     * flag.
     */
    public boolean isTame() { return ownerUUID != null; }

    @Nullable public LivingEntity getOwner() {
        if (ownerUUID == null) return null;
        for (Entity e : level().getAllEntities()) if (e instanceof LivingEntity l && ownerUUID.equals(e.getUUID())) return l;
        return null;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner) return true;
            if (owner != null) return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }
}
