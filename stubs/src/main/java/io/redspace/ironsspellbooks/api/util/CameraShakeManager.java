// Stand-in for Iron's CameraShakeManager: the live camera shakes, aged each server tick.
package io.redspace.ironsspellbooks.api.util;

import java.util.ArrayList;
import java.util.List;

public class CameraShakeManager {
    public static final List<CameraShakeData> SHAKES = new ArrayList<>();

    public static void addCameraShake(CameraShakeData data) { SHAKES.add(data); }

    public static void tick() { SHAKES.removeIf(s -> ++s.tickCount >= s.duration); }
}
