// Stand-in for Iron's inscription table menu: a spell book slot and a scroll slot; inscribing posts InscribeSpellEvent.
package io.redspace.ironsspellbooks.gui.inscription_table;

import io.redspace.ironsspellbooks.api.events.InscribeSpellEvent;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Holds only the book and scroll slots, with no player inventory slots as a real menu has, and
 * passes a null menu type.
 */
public class InscriptionTableMenu extends AbstractContainerMenu {
    private final Player player;
    private final SimpleContainer container = new SimpleContainer(2);
    private final Slot spellBookSlot = addSlot(new Slot(container, 0, 17, 21));
    private final Slot scrollSlot = addSlot(new Slot(container, 1, 17, 53));

    public InscriptionTableMenu(int containerId, Player player, ItemStack book, ItemStack scroll) {
        super(null, containerId);
        this.player = player;
        container.setItem(0, book);
        container.setItem(1, scroll);
    }

    public Slot getSpellBookSlot() { return spellBookSlot; }

    /** Writes the scroll's spell into the book unless InscribeSpellEvent is cancelled; true when written. */
    public boolean inscribe() {
        ItemStack book = spellBookSlot.getItem();
        ISpellContainer into = ISpellContainer.get(book);
        ISpellContainer from = ISpellContainer.get(scrollSlot.getItem());
        if (into == null || from == null || from.getActiveSpells().isEmpty()) return false;
        SpellSlot s = from.getActiveSpells().get(0);
        if (NeoForge.EVENT_BUS.post(new InscribeSpellEvent(player, new SpellData(s.getSpell(), s.getLevel()))).isCanceled()) return false;
        if (!into.addSpell(s.getSpell(), s.getLevel(), false, book)) return false;
        scrollSlot.getItem().shrink(1);
        return true;
    }
}
