package com.evdalix.event;

import com.evdalix.EvdaLix;

import java.lang.reflect.Method;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the book in Iron's inscription table by reflection, since the API does
 * not offer it.
 *
 * <p>If the lookup fails, it is tried only once and logged; the one-per-book
 * rule is then skipped and nothing else is affected.
 */
final class InscriptionTable {

    private static final String CLASS =
            "io.redspace.ironsspellbooks.gui.inscription_table.InscriptionTableMenu";

    @Nullable
    private static Class<?> menu;
    @Nullable
    private static Method slot;
    /** Whether we have looked yet. */
    private static boolean looked;
    /** Whether the lookup or a read has failed. */
    private static boolean broken;

    private InscriptionTable() {
    }

    /** The item in the table's spell-book slot, or empty when there is none to see. */
    static ItemStack bookIn(@Nullable AbstractContainerMenu open) {
        // look() tries only once. menu and slot are non-null whenever it returns true.
        if (open == null || !look() || !menu.isInstance(open)) {
            return ItemStack.EMPTY;
        }
        try {
            // Anything the method returns other than a Slot gives an empty stack.
            return slot.invoke(open) instanceof Slot target ? target.getItem() : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // After a failed read, look() returns false for good, so the warning logs only once.
            broken = true;
            EvdaLix.LOGGER.warn("Cannot read the inscription table spell book slot; "
                    + "one spell per book will not be enforced", failure);
            return ItemStack.EMPTY;
        }
    }

    private static boolean look() {
        if (looked) {
            return !broken;
        }
        // Set before trying, so a failed lookup is never retried.
        looked = true;
        try {
            menu = Class.forName(CLASS);
            slot = menu.getMethod("getSpellBookSlot");
        } catch (ReflectiveOperationException | RuntimeException missing) {
            broken = true;
            EvdaLix.LOGGER.warn("This build of Iron's has no {}#getSpellBookSlot; "
                    + "one spell per book will not be enforced", CLASS);
        }
        return !broken;
    }
}
