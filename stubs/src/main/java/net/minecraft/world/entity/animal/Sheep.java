// Stand-in for Minecraft's Sheep: an 8-health animal, written from the mod's calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(8.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
        setHealth(getMaxHealth());
    }
}
