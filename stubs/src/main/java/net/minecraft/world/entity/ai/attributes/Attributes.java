// Stand-in for Minecraft's Attributes: the attributes living entities carry, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * This stub defines only four attributes. Minecraft also has others, such as armor and luck.
 */
public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0));
    public static final Holder<Attribute> FLYING_SPEED = Holder.direct(new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
}
