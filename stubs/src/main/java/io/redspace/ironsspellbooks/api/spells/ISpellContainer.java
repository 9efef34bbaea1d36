// Stand-in for Iron's ISpellContainer: the spells a scroll or spell book carries, kept per item stack.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.item.SpellBook;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.item.ItemStack;

public interface ISpellContainer {
    /**
     * Containers are keyed by the stack object here, so a copied stack has none of its own; Iron's
     * keeps them in the stack's data, which copies carry.
     */
    Map<ItemStack, ISpellContainer> BY_STACK = Collections.synchronizedMap(new WeakHashMap<>());

    List<SpellSlot> getActiveSpells();

    boolean addSpell(AbstractSpell spell, int level, boolean locked, ItemStack stack);

    /** The stack's container: its own, a new empty one for a spell book, or null. */
    static ISpellContainer get(ItemStack stack) {
        ISpellContainer c = BY_STACK.get(stack);
        if (c == null && stack.getItem() instanceof SpellBook book) BY_STACK.put(stack, c = new Simple(book.getMaxSpellSlots()));
        return c;
    }

    static ISpellContainer createScrollContainer(AbstractSpell spell, int level, ItemStack stack) {
        ISpellContainer c = new Simple(1);
        c.addSpell(spell, level, true, stack);
        BY_STACK.put(stack, c);
        return c;
    }

    class Simple implements ISpellContainer {
        private final int max;
        private final List<SpellSlot> slots = new ArrayList<>();

        public Simple(int max) { this.max = max; }

        @Override public List<SpellSlot> getActiveSpells() { return List.copyOf(slots); }

        @Override public boolean addSpell(AbstractSpell spell, int level, boolean locked, ItemStack stack) {
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).getSpell() == spell) {
                    slots.set(i, new SpellSlot(new SpellData(spell, level, locked)));
                    return true;
                }
            }
            if (slots.size() >= max) return false;
            slots.add(new SpellSlot(new SpellData(spell, level, locked)));
            return true;
        }
    }
}
