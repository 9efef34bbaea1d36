// Stand-in for Minecraft's GameRules: named boolean and int rules registered by key, written from the mod's calls.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_ANNOUNCE_ADVANCEMENTS = register("announceAdvancements", Category.CHAT, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public static synchronized <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        if (KEYS.containsKey(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        Key<T> key = new Key<>(name, category);
        KEYS.put(name, key);
        TYPES.put(key, type);
        return key;
    }

    /** Stand-in: every registered rule key by name, for the console's /gamerule. */
    public static Map<String, Key<?>> keys() { return Collections.unmodifiableMap(KEYS); }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Each value is made on its first read, not all at construction as in Minecraft.
        return (T) rules.computeIfAbsent(key, k -> ((Type<T>) TYPES.get(k)).create());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, SPAWNING, UPDATES, CHAT }

    public static final class Key<T extends Value<T>> {
        private final String id;
        /**
         * The category is dropped, unlike Minecraft, whose key keeps it.
         */
        Key(String id, Category category) { this.id = id; }
        @Override public String toString() { return id; }
    }

    public static final class Type<T extends Value<T>> {
        private final Function<Type<T>, T> factory;
        Type(Function<Type<T>, T> factory) { this.factory = factory; }
        public T create() { return factory.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        /**
         * Keeps no type, unlike Minecraft's value.
         */
        protected Value(Type<T> type) {}
        /** Stand-in: sets the rule from its text form (the console's /gamerule). */
        public abstract void deserialize(String text);
        public abstract String serialize();
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }
        public static Type<BooleanValue> create(boolean initial) { return new Type<>(t -> new BooleanValue(t, initial)); }
        public boolean get() { return value; }
        /**
         * The server is ignored, so no change callback runs, unlike Minecraft.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
        @Override public void deserialize(String text) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException("Invalid boolean, expected 'true' or 'false' but found '" + text + "'");
            value = Boolean.parseBoolean(text);
        }
        @Override public String serialize() { return Boolean.toString(value); }
    }
}
