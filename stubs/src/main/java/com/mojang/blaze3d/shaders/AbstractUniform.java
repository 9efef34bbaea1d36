// Stand-in for Minecraft's AbstractUniform: the setters of a shader uniform; this base accepts and drops every value (what safeGetUniform returns for a name the shader lacks).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AbstractUniform {
    public void set(float x) {}
    public void set(float x, float y) {}
    public void set(float x, float y, float z) {}
    public void set(float x, float y, float z, float w) {}
    public void set(int x) {}
    public void set(int x, int y) {}
    public void set(int x, int y, int z) {}
    public void set(int x, int y, int z, int w) {}
    public void set(Vector3f v) { set(v.x, v.y, v.z); }
    public void set(Matrix4f m) {}
}
