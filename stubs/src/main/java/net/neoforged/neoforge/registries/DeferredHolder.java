// Stand-in for NeoForge's DeferredHolder: a registry entry by key, bound once the registry event has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    /**
     * Only DeferredRegister fills this; NeoForge's holder instead looks its value up in the
     * registry by key.
     */
    void bind(T v) { value = v; }

    @Override public T get() {
        if (value == null) throw new NullPointerException("Registry object not present: " + key.location());
        return value;
    }

    @Override public R value() { return get(); }

    @Override public java.util.Optional<ResourceKey<R>> unwrapKey() { return java.util.Optional.of(key); }

    public ResourceLocation getId() { return key.location(); }

    @Override public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
