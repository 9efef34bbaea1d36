// Stand-in for Minecraft's HitResult: where a ray stopped and what it hit, written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }
    public Vec3 getLocation() { return location; }
    public abstract Type getType();
    public double distanceTo(Entity e) {
        double dx = location.x - e.getX(), dy = location.y - e.getY(), dz = location.z - e.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
