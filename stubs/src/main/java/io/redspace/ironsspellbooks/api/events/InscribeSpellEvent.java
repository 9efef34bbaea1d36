// Stand-in for Iron's InscribeSpellEvent: posted when a player inscribes a spell into a book; cancelling stops it.
package io.redspace.ironsspellbooks.api.events;

import io.redspace.ironsspellbooks.api.spells.SpellData;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class InscribeSpellEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final SpellData spellData;

    public InscribeSpellEvent(Player player, SpellData spellData) {
        this.player = player;
        this.spellData = spellData;
    }

    public Player getEntity() { return player; }
    public SpellData getSpellData() { return spellData; }
}
