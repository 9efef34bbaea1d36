/*
 * Defines one creative-mode tab that lists a ready-made scroll for each of the mod's spells. The
 * tab's item lambda walks SPELLS in order and resolves each Supplier from GsSpells. It then asks
 * scroll to write that spell at its maximum level onto the Iron's Spellbooks scroll item, and it
 * skips any stack that comes back empty. Because the spell Suppliers are read inside lambdas,
 * GsSpells must already be registered by the time the tab is built or shown.
 */
package com.evdalix.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GsTabs {
    /** Scrolls are written onto the Iron's Spellbooks scroll item, not one of ours. */
    private static final ResourceLocation SCROLL = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "scroll");

    /**
     * Uses the same namespace as the spells, so the tab's ID is evdalix:spells.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "evdalix");

    /** The spells shown in the creative tab; the order here is the tab's slot order. */
    private static final List<Supplier<AbstractSpell>> SPELLS = List.of(
            GsSpells.GRAND_SIGIL,
            GsSpells.THOUSAND_BLADES,
            GsSpells.SUNFALL,
            GsSpells.PHOENIX,
            GsSpells.CALDERA,
            GsSpells.SKYBREAK,
            GsSpells.THUNDER_DRAGON,
            GsSpells.WORLD_TREE,
            GsSpells.FULL_BLOOM,
            GsSpells.COLOSSEUM,
            GsSpells.CRIMSON_THREADS,
            GsSpells.ICE_AGE,
            GsSpells.STILLED_WORLD,
            GsSpells.GLACIATION,
            GsSpells.HEAVEN_GATE,
            GsSpells.RECKONING,
            GsSpells.THE_GAZE,
            GsSpells.BLACK_COFFIN,
            GsSpells.VOIDGRIP,
            GsSpells.DIMENSION_CUT
    );

    /**
     * The icon and item lambdas run later, when the game builds the tab, not at registration. The
     * icon uses the same scroll helper, so it is also empty when the scroll item is absent.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SPELLS_TAB = TABS.register("spells",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.evdalix.spells"))
                    .icon(() -> scroll(GsSpells.GRAND_SIGIL.get()))
                    .displayItems((parameters, output) -> {
                        for (Supplier<AbstractSpell> spell : SPELLS) {
                            ItemStack made = scroll(spell.get());
                            // Empty stacks are dropped here, so when the scroll item is missing
                            // every spell is skipped and the tab lists nothing.
                            if (!made.isEmpty()) {
                                output.accept(made);
                            }
                        }
                    })
                    .build());

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }

    /**
     * Builds a max-level scroll for the spell, or an empty stack when the scroll item
     * isn't registered.
     */
    private static ItemStack scroll(AbstractSpell spell) {
        // The lookup is repeated for every stack. For an unknown ID this defaulted registry yields
        // air, which the next check treats the same as null.
        Item item = BuiltInRegistries.ITEM.get(SCROLL);
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        // The level is clamped to at least 1, so a config with maxLevel 0 still yields a level-1
        // scroll. Black Coffin's maxLevel of 5 gives a level-5 scroll.
        ISpellContainer.createScrollContainer(spell, Math.max(1, spell.getDefaultConfig().maxLevel), stack);
        return stack;
    }

    private GsTabs() {}
}
