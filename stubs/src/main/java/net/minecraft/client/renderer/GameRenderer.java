// Stand-in for Minecraft's GameRenderer: the main camera, the render distance and the host's built-in shaders, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    // The host's own shaders: named and typed, with no program files in this stand-in.
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.POSITION_TEX);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.POSITION_TEX_COLOR);
    private static final ShaderInstance BEACON_BEAM = new ShaderInstance("rendertype_beacon_beam", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance SOLID = new ShaderInstance("rendertype_solid", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance ENTITY_SOLID = new ShaderInstance("rendertype_entity_solid", DefaultVertexFormat.NEW_ENTITY);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }

    /** The view distance in blocks: the options' render distance in chunks of 16. */
    public float getRenderDistance() { return minecraft.options.getEffectiveRenderDistance() * 16f; }

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
    public static ShaderInstance getRendertypeBeaconBeamShader() { return BEACON_BEAM; }
    public static ShaderInstance getRendertypeSolidShader() { return SOLID; }
    public static ShaderInstance getRendertypeEntitySolidShader() { return ENTITY_SOLID; }
}
