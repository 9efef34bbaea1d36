// Stand-in for Minecraft's Camera: the eye a frame is drawn from, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

/**
 * Unlike Minecraft's Camera, setup takes no level or third-person flags, so the eye always sits at
 * the entity's eyes and is never pulled back behind it.
 */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private Entity entity;
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);

    /** Puts the eye at the entity's interpolated eye position, looking along its rotation. */
    public void setup(Entity entity, float partial) {
        this.entity = entity;
        double x = Mth.lerp(partial, entity.xo, entity.getX());
        double y = Mth.lerp(partial, entity.yo, entity.getY()) + entity.getEyeHeight();
        double z = Mth.lerp(partial, entity.zo, entity.getZ());
        position = new Vec3(x, y, z);
        setRotation(Mth.lerp(partial, entity.yRotO, entity.getYRot()), Mth.lerp(partial, entity.xRotO, entity.getXRot()));
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot; this.xRot = xRot;
        float yr = (float) Math.toRadians(yRot), xr = (float) Math.toRadians(xRot);
        forwards.set(-Mth.sin(yr) * Mth.cos(xr), -Mth.sin(xr), Mth.cos(yr) * Mth.cos(xr));
        left.set(Mth.cos(yr), 0, Mth.sin(yr));
        forwards.cross(left, up).normalize();
    }

    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    public Entity getEntity() { return entity; }
}
