// Stand-in for Minecraft's BlockRenderDispatcher: draws one block as a unit cube into the solid render type, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** Each face: outward normal, then four corners of the unit cube, counter-clockwise seen from outside. */
    private static final float[][] FACES = {
            {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
            {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
            {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
            {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
            {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1},
    };
    private static final float[] U = {0, 1, 1, 0}, V = {1, 1, 0, 0};

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (state.isAir()) return;
        cube(pose.last(), buffers.getBuffer(RenderType.solid()), packedLight, packedOverlay);
    }

    /** Writes the 24 vertices of the unit cube [0,1]^3 through the pose. */
    public static void cube(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay) {
        for (float[] f : FACES) {
            for (int k = 0; k < 4; k++) {
                vc.addVertex(pose, f[3 + k * 3], f[4 + k * 3], f[5 + k * 3]).setColor(-1).setUv(U[k], V[k])
                        .setOverlay(overlay).setLight(light).setNormal(pose, f[0], f[1], f[2]);
            }
        }
    }
}
