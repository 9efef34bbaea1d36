// Stand-in for Iron's SpellSlot: a spell held at one index of a spell container.
package io.redspace.ironsspellbooks.api.spells;

public record SpellSlot(SpellData spellData, int index) {
    public AbstractSpell getSpell() { return spellData.getSpell(); }
    public int getLevel() { return spellData.getLevel(); }
}
