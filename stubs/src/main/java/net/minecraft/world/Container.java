// Stand-in for Minecraft's Container: numbered item stacks, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
}
