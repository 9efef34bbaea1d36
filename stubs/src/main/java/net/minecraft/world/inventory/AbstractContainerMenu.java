// Stand-in for Minecraft's AbstractContainerMenu: an open menu and its slots, written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {}

    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
}
