// Stand-in for Minecraft's RegistryAccess: finds any registry (built-in or data) by its key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess ALL = new RegistryAccess();

    /**
     * Finds any MappedRegistry made so far by its key, rather than the per-world registry set that
     * Minecraft's RegistryAccess holds.
     */
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        Registry<E> r = (Registry<E>) BuiltInRegistries.lookup((ResourceKey) key);
        return Optional.ofNullable(r);
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
