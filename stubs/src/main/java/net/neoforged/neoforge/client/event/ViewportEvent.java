// Stand-in for NeoForge's ViewportEvent: the camera, fog and field-of-view hooks of each frame, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    /**
     * The renderer argument is dropped here, so this stub has no getRenderer, unlike NeoForge's
     * ViewportEvent, which keeps the GameRenderer and returns it.
     */
    protected ViewportEvent(GameRenderer renderer, Camera camera, double partialTick) { this.camera = camera; this.partialTick = partialTick; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch, roll;
        public ComputeCameraAngles(GameRenderer r, Camera c, double pt, float yaw, float pitch, float roll) { super(r, c, pt); this.yaw = yaw; this.pitch = pitch; this.roll = roll; }
        public float getYaw() { return yaw; }
        public void setYaw(float v) { yaw = v; }
        public float getPitch() { return pitch; }
        public void setPitch(float v) { pitch = v; }
        public float getRoll() { return roll; }
        public void setRoll(float v) { roll = v; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;
        public ComputeFogColor(Camera c, float pt, GameRenderer r, float red, float green, float blue) { super(r, c, pt); this.red = red; this.green = green; this.blue = blue; }
        public float getRed() { return red; }
        public void setRed(float v) { red = v; }
        public float getGreen() { return green; }
        public void setGreen(float v) { green = v; }
        public float getBlue() { return blue; }
        public void setBlue(float v) { blue = v; }
    }

    /** Cancel it to have the changed planes used. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private float far, near;
        public RenderFog(GameRenderer r, Camera c, double pt, float near, float far) { super(r, c, pt); this.near = near; this.far = far; }
        public float getFarPlaneDistance() { return far; }
        public void setFarPlaneDistance(float v) { far = v; }
        public float getNearPlaneDistance() { return near; }
        public void setNearPlaneDistance(float v) { near = v; }
    }

    public static class ComputeFov extends ViewportEvent {
        private double fov;
        public ComputeFov(GameRenderer r, Camera c, double pt, double fov) { super(r, c, pt); this.fov = fov; }
        public double getFOV() { return fov; }
        public void setFOV(double v) { fov = v; }
    }
}
