// Stand-in for Minecraft's MobEffects: the vanilla effects the mod applies, with their work, written from the mod's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Minecraft's mining fatigue also carries a block break speed modifier; this stub gives it
     * none.
     */
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) { if (e.getHealth() < e.getMaxHealth()) e.heal(1.0f); return true; }
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amp) { int every = 50 >> amp; return every <= 0 || duration % every == 0; }
    });
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0x87A363) {
        @Override public boolean applyEffectTick(LivingEntity e, int amp) { if (e.getHealth() > 1.0f) e.hurt(e.damageSources().magic(), 1.0f); return true; }
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amp) { int every = 25 >> amp; return every <= 0 || duration % every == 0; }
    });
    /**
     * Here absorption only raises the shield when it starts; Minecraft's version also adds a max
     * absorption modifier and ends the effect on the server once the absorption amount reaches
     * zero.
     */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        @Override public void onEffectStarted(LivingEntity e, int amp) { e.setAbsorptionAmount(Math.max(e.getAbsorptionAmount(), 4.0f * (amp + 1))); }
    });

    /** Loads (and so registers) the effects above. */
    public static void bootstrap() {}

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        Registry.register(BuiltInRegistries.MOB_EFFECT, id(name), effect);
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, id(name)));
    }
}
