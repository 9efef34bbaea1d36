// Stand-in for Minecraft's AbstractUniform: the setters of a shader uniform; this base accepts and drops every value (what safeGetUniform returns for a name the shader lacks).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) {}
    public void set(float x, float y) {}
    public void set(float x, float y, float z) {}
    public void set(int x) {}
    public void set(Matrix4f m) {}
}
