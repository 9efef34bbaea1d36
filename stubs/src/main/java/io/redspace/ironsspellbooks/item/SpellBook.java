// Stand-in for Iron's spell book item: holds up to a number of spells.
package io.redspace.ironsspellbooks.item;

import net.minecraft.world.item.Item;

public class SpellBook extends Item {
    private final int maxSpellSlots;

    public SpellBook(int maxSpellSlots) {
        super(new Item.Properties());
        this.maxSpellSlots = maxSpellSlots;
    }

    public int getMaxSpellSlots() { return maxSpellSlots; }
}
