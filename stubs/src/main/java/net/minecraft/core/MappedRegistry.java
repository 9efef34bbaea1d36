// Stand-in for Minecraft's MappedRegistry: an ordered, writable Registry that indexes itself by its key.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    static final Map<ResourceKey<?>, MappedRegistry<?>> INDEX = new LinkedHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        // Each new registry enters a global index by its key and replaces any earlier one with
        // that key. Minecraft's MappedRegistry keeps no such index.
        synchronized (INDEX) { INDEX.put(key, this); }
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        synchronized (INDEX) { return (Registry<T>) INDEX.get(key); }
    }

    /**
     * Accepts values at any time. Minecraft's register also takes registration info and throws
     * once the registry is frozen, which this stub never is.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Objects.requireNonNull(value, "value");
        if (byId.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.location(), ref);
        byValue.put(value, ref);
        byIndex.add(value);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byId.get(id); return r == null ? null : r.value(); }
    @Override public T get(ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byId.get(k.location())); }
    @Override public Iterator<T> iterator() { return List.copyOf(byIndex).iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
