// Stand-in for NeoForge's ModConfigSpec: a typed, commented TOML config spec read and written with night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    /** Stand-in: loads the file (writing defaults with comments when absent), corrects wrong or out-of-range values and saves. */
    public void load(Path file) {
        try {
            CommentedConfig read = Files.exists(file)
                    ? TomlFormat.instance().createParser().parse(Files.readString(file))
                    : TomlFormat.newConfig();
            CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
            boolean changed = !Files.exists(file);
            for (var e : sectionComments.entrySet()) {
                out.set(e.getKey(), TomlFormat.newConfig(LinkedHashMap::new));
                out.setComment(e.getKey(), e.getValue());
            }
            for (ConfigValue<?> v : values) {
                Object raw = read.get(v.path);
                Object fixed = v.correct(raw);
                if (!same(raw, fixed)) {
                    changed = true;
                    if (raw != null) org.slf4j.LoggerFactory.getLogger("ModConfigSpec").warn("Config {} {}: {} is not valid, corrected to {}",
                            file.getFileName(), String.join(".", v.path), raw, fixed);
                }
                v.setLoaded(fixed);
                out.set(v.path, fixed);
                if (v.comment != null) out.setComment(v.path, v.comment);
            }
            if (changed) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, TomlFormat.instance().createWriter().writeToString(out));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean same(Object a, Object b) {
        return a instanceof Number x && b instanceof Number y ? x.doubleValue() == y.doubleValue() : java.util.Objects.equals(a, b);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sections = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sections.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V v, String range) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            v.path = p;
            v.comment = comment == null ? range : range == null ? comment : comment + "\n" + range;
            comment = null;
            values.add(v);
            return v;
        }

        public BooleanValue define(String name, boolean def) {
            return add(name, new BooleanValue(def), null);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(name, new IntValue(def, min, max), " Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(name, new DoubleValue(def, min, max), " Range: " + min + " ~ " + max);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), new LinkedHashMap<>(sections));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T made = consumer.apply(this);
            return Pair.of(made, build());
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        protected final T def;
        List<String> path;
        String comment;
        private T value;

        ConfigValue(T def) { this.def = def; }

        public T getDefault() { return def; }
        /**
         * Before load runs this stub quietly gives the default, whereas NeoForge's ConfigValue.get
         * throws an IllegalStateException while the config is not loaded yet.
         */
        public T get() { return value == null ? def : value; }
        /**
         * Here set only changes the in-memory value and nothing reaches the file, unlike NeoForge,
         * where set writes the value into the loaded config so it can be saved.
         */
        public void set(T v) { value = v; }

        @SuppressWarnings("unchecked")
        void setLoaded(Object v) { value = (T) v; }

        /** The stored form of raw: the default when missing or of the wrong type. */
        Object correct(Object raw) {
            return raw != null && def.getClass().isInstance(raw) ? raw : def;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;
        IntValue(int def, int min, int max) { super(def); this.min = min; this.max = max; }

        @Override Object correct(Object raw) {
            if (!(raw instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) return def;
            return (int) Math.max(min, Math.min(max, n.longValue()));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;
        DoubleValue(double def, double min, double max) { super(def); this.min = min; this.max = max; }

        @Override Object correct(Object raw) {
            if (!(raw instanceof Number n) || Double.isNaN(n.doubleValue())) return def;
            return Math.max(min, Math.min(max, n.doubleValue()));
        }
    }
}
