// Stand-in for Minecraft's BuiltInRegistries: the game's registries, plus a stand-in lookup of any registry by key.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);

    static {
        // The damage types are data, not built in; the loader fills this one (or one it makes itself).
        if (lookup(Registries.DAMAGE_TYPE) == null) new MappedRegistry<DamageType>(Registries.DAMAGE_TYPE);
        SoundEvents.bootstrap();
        ParticleTypes.bootstrap();
        net.minecraft.world.effect.MobEffects.bootstrap();
        EntityType.bootstrap();
    }

    /** Stand-in: any MappedRegistry made so far, found by its key, or null. */
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return MappedRegistry.lookup(key);
    }
}
