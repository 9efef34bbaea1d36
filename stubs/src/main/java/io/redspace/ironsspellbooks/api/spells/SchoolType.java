// Stand-in for Iron's SchoolType: a school of magic by id.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SchoolType {
    private final ResourceLocation id;

    public SchoolType(ResourceLocation id) { this.id = id; }

    /**
     * The name is the id's path with its first letter capitalized as a literal ("fire" gives
     * "Fire"), not Iron's translated school name.
     */
    public Component getDisplayName() {
        String p = id.getPath();
        return Component.literal(Character.toUpperCase(p.charAt(0)) + p.substring(1));
    }

    @Override public String toString() { return id.toString(); }
}
