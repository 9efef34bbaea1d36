// Stand-in for Minecraft's HitResult: where a ray stopped and what it hit, written from the mod's calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }
    public Vec3 getLocation() { return location; }
    public abstract Type getType();
}
