// Stand-in for Minecraft's TagKey: a named set of registry entries; membership is a stand-in static table by id.
package net.minecraft.tags;

import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new HashMap<>();
    static { EntityTypeTags.bootstrap(); }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Stand-in: adds entries (by id, "minecraft:" implied) to this tag's members. */
    public TagKey<T> bind(String... ids) {
        synchronized (MEMBERS) {
            Set<ResourceLocation> set = MEMBERS.computeIfAbsent(this, k -> new LinkedHashSet<>());
            for (String id : ids) set.add(ResourceLocation.parse(id));
        }
        return this;
    }

    /** Stand-in: whether the entry with this id is in the tag. */
    public boolean contains(ResourceLocation id) {
        synchronized (MEMBERS) { return id != null && MEMBERS.getOrDefault(this, Set.of()).contains(id); }
    }


    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
