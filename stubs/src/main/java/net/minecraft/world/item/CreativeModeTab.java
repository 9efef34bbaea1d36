// Stand-in for Minecraft's CreativeModeTab: a titled tab with an icon whose items come from its generator, written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems;
    private ItemStack iconItem;

    CreativeModeTab(Component displayName, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.displayName = displayName;
        this.icon = icon;
        this.generator = generator;
    }

    public Component getDisplayName() { return displayName; }

    /** The icon, from its supplier on first use. */
    public ItemStack getIconItem() {
        if (iconItem == null) iconItem = icon.get();
        return iconItem;
    }

    public static Builder builder() { return new Builder(); }

    /** Runs the generator, keeping what it accepts in order. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(parameters, (stack, visibility) -> out.add(stack));
        displayItems = List.copyOf(out);
    }

    /** The items of the last build (built once with permissions if never built). */
    public List<ItemStack> getDisplayItems() {
        if (displayItems == null) buildContents(new ItemDisplayParameters(true));
        return displayItems;
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};

        public Builder title(Component title) { this.title = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    public enum TabVisibility { PARENT_AND_SEARCH_TABS }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);
        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }
}
