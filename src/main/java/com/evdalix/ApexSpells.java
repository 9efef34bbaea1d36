package com.evdalix;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one definition of "this is our spell": a spell counts as Apex when its
 * namespace has been claimed here.
 */
public final class ApexSpells {
    /**
     * Claimed namespaces. Concurrent, so claim may run on any thread while isApex reads.
     */
    private static final Set<String> CLAIMED = ConcurrentHashMap.newKeySet();

    static {
        // This mod's own namespace is claimed from class load onward.
        CLAIMED.add(EvdaLix.MOD_ID);
    }

    private ApexSpells() {}

    /**
     * Claim a spell namespace.
     */
    public static void claim(String namespace) {
        CLAIMED.add(namespace);
    }

    public static boolean isApex(AbstractSpell spell) {
        // A null spell is never Apex.
        return spell != null && CLAIMED.contains(spell.getSpellResource().getNamespace());
    }
}
