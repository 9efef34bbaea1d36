// Stand-in for Iron's SpellRarity: the rarity tiers of a spell.
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity { COMMON, LEGENDARY }
