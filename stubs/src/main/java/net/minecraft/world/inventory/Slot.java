// Stand-in for Minecraft's Slot: one place in a container shown by a menu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;

    public Slot(Container container, int slot, int x, int y) { this.container = container; this.slot = slot; }

    public ItemStack getItem() { return container.getItem(slot); }
}
