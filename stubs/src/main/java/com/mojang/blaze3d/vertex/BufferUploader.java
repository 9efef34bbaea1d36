// Stand-in for Minecraft's BufferUploader: "draws" a finished mesh with the current shader by counting it, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

public class BufferUploader {
    private BufferUploader() {}

    /** Loads the shader's matrices from RenderSystem. An immediate mesh is counted under its shader's name; a render type's mesh was counted as it was written. */
    public static void drawWithShader(MeshData mesh) {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) throw new IllegalStateException("drawWithShader with no shader set");
        if (shader.getUniform("ModelViewMat") != null) shader.getUniform("ModelViewMat").set(RenderSystem.getModelViewMatrix());
        if (shader.getUniform("ProjMat") != null) shader.getUniform("ProjMat").set(RenderSystem.getProjectionMatrix());
        if (mesh.counted() == null) RenderType.VERTICES.merge(shader.getName(), mesh.vertexCount(), Integer::sum);
        mesh.close();
    }
}
