// Stand-in for Iron's Fireball: one plain spell of Iron's own (fire school, no behaviour), enough to be inscribed.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import net.minecraft.resources.ResourceLocation;

public class FireballSpell extends AbstractSpell {
    private final DefaultConfig config = new DefaultConfig().setSchoolResource(SchoolRegistry.FIRE_RESOURCE);

    @Override public ResourceLocation getSpellResource() { return ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "fireball"); }
    @Override public DefaultConfig getDefaultConfig() { return config; }
    @Override public CastType getCastType() { return CastType.INSTANT; }
}
