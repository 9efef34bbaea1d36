// Stand-in for NeoForge's ModConfig: a registered spec with its type and file name under config/.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    /** Stand-in: reads config/<file>, corrects it against the spec and writes it back when needed. */
    public void load(Path configDir) { spec.load(configDir.resolve(fileName)); }

    public enum Type {
        COMMON, CLIENT;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
