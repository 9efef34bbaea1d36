// Stand-in for Minecraft's AttributeMap: a living entity's attribute instances, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** Every living entity carries every attribute; a missing instance starts at the attribute's default. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.computeIfAbsent(attribute.value(), a -> new AttributeInstance(attribute)); }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
}
