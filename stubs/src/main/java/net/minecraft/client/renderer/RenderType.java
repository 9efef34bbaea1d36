// Stand-in for Minecraft's RenderType: a named vertex format, mode and bundle of state shards; vertices written for it are counted by name in VERTICES. Written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RenderType extends RenderStateShard {
    /** Stand-in: vertices written this frame, by render type name (or shader name for immediate draws); the client clears it each frame. */
    public static final Map<String, Integer> VERTICES = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * The bufferSize, affectsCrumbling and sortOnUpload arguments are dropped here. Minecraft's
     * RenderType keeps them on the type.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304, true, false,
            CompositeState.builder().setShaderState(RENDERTYPE_SOLID_SHADER).createCompositeState(true));

    public static RenderType solid() { return SOLID; }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }

    /** Sets this type's state, "draws" the mesh with its shader, and clears the state. */
    public void draw(MeshData mesh) {
        setupRenderState();
        BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    public static final class CompositeRenderType extends RenderType {

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
        }
    }

    public static final class CompositeState {
        final List<RenderStateShard> shards;

        /**
         * The outline flag is ignored here. Minecraft's CompositeState records from it whether the
         * type affects outline rendering.
         */
        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }
        @Override public String toString() { return "CompositeState" + shards; }

        /**
         * Only shader, texture, transparency, cull, depth test, write mask and layering can be
         * set. Minecraft's builder also takes lightmap, overlay and output target shards, among
         * others.
         */
        public static final class CompositeStateBuilder {
            private ShaderStateShard shader;
            private TextureStateShard texture;
            private TransparencyStateShard transparency = NO_TRANSPARENCY;
            private CullStateShard cull = CULL;
            private DepthTestStateShard depthTest = LEQUAL_DEPTH_TEST;
            private WriteMaskStateShard writeMask = COLOR_DEPTH_WRITE;
            private LayeringStateShard layering = NO_LAYERING;

            public CompositeStateBuilder setShaderState(ShaderStateShard s) { shader = s; return this; }
            public CompositeStateBuilder setTextureState(TextureStateShard s) { texture = s; return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { transparency = s; return this; }
            public CompositeStateBuilder setCullState(CullStateShard s) { cull = s; return this; }
            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { depthTest = s; return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { writeMask = s; return this; }
            public CompositeStateBuilder setLayeringState(LayeringStateShard s) { layering = s; return this; }

            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> list = new ArrayList<>();
                if (shader != null) list.add(shader);
                if (texture != null) list.add(texture);
                list.add(transparency);
                list.add(cull);
                list.add(depthTest);
                list.add(writeMask);
                list.add(layering);
                return new CompositeState(list, outline);
            }
        }
    }
}
