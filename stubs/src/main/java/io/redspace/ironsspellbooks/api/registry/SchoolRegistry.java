// Stand-in for Iron's SchoolRegistry: the schools of magic and their ids.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SchoolType;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class SchoolRegistry {
    private static final Map<ResourceLocation, SchoolType> SCHOOLS = new LinkedHashMap<>();

    public static final ResourceLocation FIRE_RESOURCE = school("fire");
    public static final ResourceLocation ICE_RESOURCE = school("ice");
    public static final ResourceLocation LIGHTNING_RESOURCE = school("lightning");
    public static final ResourceLocation HOLY_RESOURCE = school("holy");
    public static final ResourceLocation ENDER_RESOURCE = school("ender");
    public static final ResourceLocation BLOOD_RESOURCE = school("blood");
    public static final ResourceLocation EVOCATION_RESOURCE = school("evocation");
    public static final ResourceLocation NATURE_RESOURCE = school("nature");
    public static final ResourceLocation ELDRITCH_RESOURCE = school("eldritch");

    private static ResourceLocation school(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        SCHOOLS.put(id, new SchoolType(id));
        return id;
    }

    /**
     * Schools go into a plain map when this class loads rather than into a game registry as in
     * Iron's mod.
     */
    public static SchoolType getSchool(ResourceLocation id) { return SCHOOLS.get(id); }
}
