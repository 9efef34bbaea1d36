// Stand-in for Minecraft's Zombie: a 20-health undead monster the console can summon, written from the host's needs.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0);
        setHealth(getMaxHealth());
    }
}
