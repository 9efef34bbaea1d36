// Stand-in for Minecraft's VoxelShape: a block's collision shape as a list of boxes, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public double max(Direction.Axis a) { return boxes.stream().mapToDouble(b -> b.max(a)).max().orElse(Double.NEGATIVE_INFINITY); }
}
