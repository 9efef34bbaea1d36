// Stand-in for Iron's SpellData: a spell at a level.
package io.redspace.ironsspellbooks.api.spells;

public class SpellData {
    private final AbstractSpell spell;
    private final int level;

    /**
     * The locked flag is dropped here; Iron's SpellData keeps it.
     */
    public SpellData(AbstractSpell spell, int level, boolean locked) {
        this.spell = spell;
        this.level = level;
    }

    public SpellData(AbstractSpell spell, int level) { this(spell, level, false); }

    public AbstractSpell getSpell() { return spell; }
    public int getLevel() { return level; }
}
