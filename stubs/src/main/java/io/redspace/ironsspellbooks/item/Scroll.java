// Stand-in for Iron's scroll item: carries one spell; its tooltip lists the spell's numbers and unique info.
package io.redspace.ironsspellbooks.item;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.Utils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The tooltip lines are fixed English literals built here, while Iron's scroll adds translated
 * lines through appendHoverText.
 */
public class Scroll extends Item {
    public Scroll() { super(new Item.Properties()); }

    /** Stand-in: the scroll's tooltip lines as the game would show them. */
    public static List<Component> tooltip(ItemStack stack, Player player) {
        List<Component> lines = new ArrayList<>();
        ISpellContainer c = ISpellContainer.get(stack);
        if (c == null || c.getActiveSpells().isEmpty()) return lines;
        SpellSlot slot = c.getActiveSpells().get(0);
        AbstractSpell spell = slot.getSpell();
        int level = slot.getLevel();
        lines.add(spell.getDisplayName(player));
        lines.add(Component.literal(" Level " + level + " (" + spell.getDefaultConfig().minRarity.name().charAt(0)
                + spell.getDefaultConfig().minRarity.name().substring(1).toLowerCase() + ")"));
        lines.add(Component.literal(" Mana Cost: " + spell.getManaCost(level)));
        lines.add(Component.literal(" Cast Time: " + Utils.stringTruncation(spell.getEffectiveCastTime(level, player) / 20.0, 1) + "s"));
        lines.add(Component.literal(" Cooldown: " + Utils.stringTruncation(spell.getSpellCooldown() / 20.0, 1) + "s"));
        for (var info : spell.getUniqueInfo(level, player)) lines.add(Component.literal(" ").append(info));
        if (spell.getSchoolType() != null) lines.add(spell.getSchoolType().getDisplayName());
        return lines;
    }
}
