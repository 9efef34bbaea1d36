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
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final List<String> samplers = new ArrayList<>();
    private String vertexSource = "", fragmentSource = "";

    /**
     * The format argument is unused and no GL program is compiled: the two sources are only kept
     * as text. Minecraft's ShaderInstance compiles and links the programs, binds the format's
     * attribute names and reads blend settings.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        this.name = id.toString();
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        Map<?, ?> root;
        try {
            root = (Map<?, ?>) net.minecraft.server.Main.Json.parse(read(provider, json));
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
    public Uniform getUniform(String name) { return uniforms.get(name); }

    public AbstractUniform safeGetUniform(String name) {
        Uniform u = uniforms.get(name);
        return u != null ? u : DUMMY;
    }

    /**
     * Does nothing. Minecraft's close deletes the GL program and closes its uniforms.
     */
    @Override public void close() {}
    @Override public String toString() { return name; }
}
