// Stand-in for Minecraft's EntityTypeTags: the entity tags the mod checks, with their vanilla members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    private EntityTypeTags() {}
    public static final TagKey<EntityType<?>> UNDEAD = create("undead").bind("zombie", "husk", "drowned", "zombie_villager",
            "zombified_piglin", "zoglin", "skeleton", "stray", "wither_skeleton", "bogged", "skeleton_horse", "zombie_horse",
            "phantom", "wither");

    static {
        TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("c", "bosses")).bind("ender_dragon", "wither");
    }

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Stand-in: loads (and so fills) the tags above. */
    static void bootstrap() {}
}
