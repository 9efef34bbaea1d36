// Stand-in for Minecraft's MobCategory: the spawn category of an entity type, written from the mod's calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster"), CREATURE("creature"), MISC("misc");
    private final String name;
    MobCategory(String name) { this.name = name; }
}
