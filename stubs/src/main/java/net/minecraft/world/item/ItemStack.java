// Stand-in for Minecraft's ItemStack: an item and a count (identity-compared, as stacks are), written from the mod's calls.
package net.minecraft.world.item;

/**
 * Holds only an item and a count; unlike Minecraft's, it carries no components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    @Override public String toString() { return getCount() + " " + getItem(); }
}
