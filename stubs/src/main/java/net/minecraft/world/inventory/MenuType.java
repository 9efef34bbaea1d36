// Stand-in for Minecraft's MenuType: names a kind of container menu, written from the mod's calls.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
