// Stand-in for Minecraft's ShaderInstance: reads shaders/core/<name>.json and the vertex/fragment programs it names, and holds the uniforms it declares. Written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final List<String> samplers = new ArrayList<>();
    private String vertexSource = "", fragmentSource = "";

    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        this.name = id.toString();
        this.vertexFormat = format;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        Map<?, ?> root;
        try {
            root = (Map<?, ?>) new Json(read(provider, json)).value();
        } catch (RuntimeException bad) {
            throw new IOException("Invalid shader JSON " + json + ": " + bad.getMessage(), bad);
        }
        vertexSource = read(provider, program(root, id, "vertex", ".vsh"));
        fragmentSource = read(provider, program(root, id, "fragment", ".fsh"));
        if (root.get("samplers") instanceof List<?> list)
            for (Object s : list) samplers.add((String) ((Map<?, ?>) s).get("name"));
        if (root.get("uniforms") instanceof List<?> list) {
            for (Object o : list) {
                Map<?, ?> u = (Map<?, ?>) o;
                String n = (String) u.get("name");
                Uniform uniform = new Uniform(n, (String) u.get("type"), ((Number) u.get("count")).intValue());
                if (u.get("values") instanceof List<?> values)
                    uniform.setDefaults(values.stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray());
                uniforms.put(n, uniform);
            }
        }
    }

    /** Stand-in: one of the host's built-in shaders, which ships no program files here. */
    public ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    /** A program name without a namespace is looked up in the shader's own namespace. */
    private static ResourceLocation program(Map<?, ?> root, ResourceLocation id, String key, String ext) throws IOException {
        if (!(root.get(key) instanceof String n)) throw new IOException("Shader JSON names no " + key + " program");
        ResourceLocation p = n.contains(":") ? ResourceLocation.parse(n) : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), n);
        return ResourceLocation.fromNamespaceAndPath(p.getNamespace(), "shaders/core/" + p.getPath() + ext);
    }

    private static String read(ResourceProvider provider, ResourceLocation at) throws IOException {
        try (InputStream in = provider.open(at)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String getName() { return name; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public Uniform getUniform(String name) { return uniforms.get(name); }
    public Map<String, Uniform> uniforms() { return uniforms; }
    public List<String> samplers() { return samplers; }
    public String vertexSource() { return vertexSource; }
    public String fragmentSource() { return fragmentSource; }

    public AbstractUniform safeGetUniform(String name) {
        Uniform u = uniforms.get(name);
        return u != null ? u : DUMMY;
    }

    public void apply() {}
    public void clear() {}
    @Override public void close() {}
    @Override public String toString() { return name; }

    /** A small JSON reader: objects to maps, arrays to lists, numbers to doubles. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    skip();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (more('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (more(']'));
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("expected a string at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; continue; }
                    c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private char peek() { skip(); return s.charAt(i); }
        private void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected '" + c + "' at " + i); i++; }

        private boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw new IllegalArgumentException("expected ',' or '" + close + "' at " + (i - 1));
        }
    }
}
