// Stand-in for Minecraft's Holder: a value, possibly named by a registry key, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        /**
         * The constructor is public and binds the value at once. In Minecraft the registry makes
         * references and binds their values later.
         */
        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
