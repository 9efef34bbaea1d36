// Stand-in for Minecraft's Language: the loaded translation table (the mod's en_us lang file) that Components render with.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance = new Language(Map.of());
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() { return instance; }
    /** Stand-in: adds these translations (later loads override earlier keys). */
    public static synchronized void load(Map<String, String> entries) {
        Map<String, String> merged = new HashMap<>(instance.table);
        merged.putAll(entries);
        instance = new Language(Map.copyOf(merged));
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
}
