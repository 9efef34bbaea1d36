// Stand-in for Iron's CameraShakeData: one camera shake around a point for a number of ticks.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CameraShakeData {
    public final int duration;
    public int tickCount;

    public CameraShakeData(Level level, int duration, Vec3 origin, float radius) {
        this.duration = duration;
    }
}
