// Stand-in for Minecraft's Blocks: the block kinds the flat world and the mod use, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FluidState;

/**
 * Only a small subset of Minecraft's blocks is registered here, so any other block id has no entry
 * in the registry.
 */
public final class Blocks {
    private static final FluidState NO = FluidState.EMPTY;
    public static final Block AIR = reg(new Block("minecraft:air", 0f, false, true, NO, "minecraft:air"));
    public static final Block BEDROCK = reg(new Block("minecraft:bedrock", -1f, true, false, NO));
    public static final Block DIRT = reg(new Block("minecraft:dirt", 0.5f, true, false, NO, "minecraft:dirt"));
    public static final Block GRASS_BLOCK = reg(new Block("minecraft:grass_block", 0.6f, true, false, NO, "minecraft:dirt"));
    public static final Block STONE = reg(new Block("minecraft:stone", 1.5f, true, false, NO));
    public static final Block OBSIDIAN = reg(new Block("minecraft:obsidian", 50f, true, false, NO));
    public static final Block END_STONE = reg(new Block("minecraft:end_stone", 3f, true, false, NO));
    public static final Block END_STONE_BRICKS = reg(new Block("minecraft:end_stone_bricks", 3f, true, false, NO));
    public static final Block BASALT = reg(new RotatedPillarBlock("minecraft:basalt", 1.25f));
    public static final Block MAGMA_BLOCK = reg(new Block("minecraft:magma_block", 0.5f, true, false, NO));
    public static final Block NETHER_WART_BLOCK = reg(new Block("minecraft:nether_wart_block", 1f, true, false, NO, "minecraft:wart_blocks"));
    public static final Block SHROOMLIGHT = reg(new Block("minecraft:shroomlight", 1f, true, false, NO));
    public static final Block PACKED_ICE = reg(new Block("minecraft:packed_ice", 0.5f, true, false, NO, "minecraft:ice"));
    public static final Block BLUE_ICE = reg(new Block("minecraft:blue_ice", 2.8f, true, false, NO, "minecraft:ice"));
    public static final Block SNOW_BLOCK = reg(new Block("minecraft:snow_block", 0.2f, true, false, NO));
    /**
     * Snow, vines and fire have no state properties here, unlike Minecraft, where snow has a layer
     * count, vines have faces and fire has an age.
     */
    public static final Block SNOW = reg(new Block("minecraft:snow", 0.1f, false, true, NO));
    public static final Block VINE = reg(new Block("minecraft:vine", 0.2f, false, true, NO, "minecraft:climbable"));
    public static final Block FIRE = reg(new BaseFireBlock("minecraft:fire"));

    private static Block reg(Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse(block.getId()), block);
    }

    private Blocks() {}
}
