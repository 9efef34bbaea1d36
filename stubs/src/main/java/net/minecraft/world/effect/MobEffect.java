// Stand-in for Minecraft's MobEffect: a status effect with its attribute modifiers and per-tick work, written from the mod's calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private String descriptionId;

    /**
     * This stub drops the category and colour, while Minecraft's MobEffect keeps them and returns
     * them from getCategory and getColor.
     */
    protected MobEffect(MobEffectCategory category, int color) {}

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    /** Each modifier's amount scales with the level: amount * (amplifier + 1). */
    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        attributeModifiers.forEach((attr, m) -> {
            AttributeInstance inst = map.getInstance(attr);
            inst.removeModifier(m.id());
            inst.addPermanentModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap map) { attributeModifiers.forEach((attr, m) -> map.getInstance(attr).removeModifier(m.id())); }

    /** Returning false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
