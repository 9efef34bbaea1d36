// Stand-in for Minecraft's RenderStateShard: one named piece of render state with its setup and clear actions on RenderSystem, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState, clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }
    @Override public String toString() { return name; }

    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", RenderSystem::disableBlend, () -> {});
    public static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
    }, RenderStateShard::blendOff);
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", () -> {
        RenderSystem.enableBlend();
        // Blends alpha the same way as colour here; Minecraft sets a separate alpha function of
        // one and one minus source alpha.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }, RenderStateShard::blendOff);
    public static final CullStateShard CULL = new CullStateShard(true);
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always", 0x0207);
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 0x0203);
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    public static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering", () -> {}, () -> {});
    /**
     * Does nothing here; Minecraft's polygon offset layering turns on polygon offset fill with a
     * small negative offset during setup and clears it afterwards.
     */
    public static final LayeringStateShard POLYGON_OFFSET_LAYERING = new LayeringStateShard("polygon_offset_layering", () -> {}, () -> {});
    public static final ShaderStateShard RENDERTYPE_BEACON_BEAM_SHADER = new ShaderStateShard(GameRenderer::getRendertypeBeaconBeamShader);
    public static final ShaderStateShard RENDERTYPE_SOLID_SHADER = new ShaderStateShard(GameRenderer::getRendertypeSolidShader);
    public static final ShaderStateShard RENDERTYPE_ENTITY_SOLID_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEntitySolidShader);

    private static void blendOff() {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) { super("shader", () -> RenderSystem.setShader(shader), () -> {}); }
    }

    public static class TextureStateShard extends RenderStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are ignored here; Minecraft sets the texture's filter from them
            // before binding it.
            super("texture", () -> RenderSystem.setShaderTexture(0, texture), () -> {});
            this.texture = texture;
        }

        @Override public String toString() { return name + "[" + texture + "]"; }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> { if (!cull) RenderSystem.disableCull(); }, () -> { if (!cull) RenderSystem.enableCull(); });
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int func) {
            super("depth_test[" + function + "]", () -> {
                if (func != 0x0207) { RenderSystem.enableDepthTest(); RenderSystem.depthFunc(func); } else RenderSystem.disableDepthTest();
            }, () -> {
                if (func != 0x0207) { RenderSystem.disableDepthTest(); RenderSystem.depthFunc(0x0203); }
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            // The colour flag is ignored here; Minecraft also masks colour writes when it is
            // false.
            super("write_mask", () -> { if (!depth) RenderSystem.depthMask(false); }, () -> { if (!depth) RenderSystem.depthMask(true); });
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
    }
}
