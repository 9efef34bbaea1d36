// Stand-in for Minecraft's Arrow: the common arrow, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Arrow extends AbstractArrow {
    private ItemStack pickup = ItemStack.EMPTY;

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    /**
     * The weapon argument is ignored.
     */
    public Arrow(Level level, double x, double y, double z, ItemStack pickup, @Nullable ItemStack weapon) {
        this(EntityType.ARROW, level);
        setPos(x, y, z);
        this.pickup = pickup.copy();
    }
}
