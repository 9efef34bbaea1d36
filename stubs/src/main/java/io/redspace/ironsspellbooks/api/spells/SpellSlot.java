// Stand-in for Iron's SpellSlot: a spell held in a spell container.
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(SpellData spellData) {
    public AbstractSpell getSpell() { return spellData.getSpell(); }
    public int getLevel() { return spellData.getLevel(); }
}
