// Stand-in for the host API (Minecraft's BlockTags): the vanilla block tags the mod names, with
// built-in contents (data files on the class path add to them).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> DIRT = tag("dirt", "minecraft:dirt", "minecraft:grass_block",
            "minecraft:coarse_dirt", "minecraft:podzol", "minecraft:rooted_dirt", "minecraft:moss_block",
            "minecraft:mud", "minecraft:mycelium");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld", "minecraft:stone",
            "minecraft:granite", "minecraft:diorite", "minecraft:andesite", "minecraft:tuff", "minecraft:deepslate");
    public static final TagKey<Block> BASE_STONE_NETHER = tag("base_stone_nether", "minecraft:netherrack",
            "minecraft:basalt", "minecraft:blackstone");
    public static final TagKey<Block> SAND = tag("sand", "minecraft:sand", "minecraft:red_sand",
            "minecraft:suspicious_sand");
    public static final TagKey<Block> LEAVES = tag("leaves", "minecraft:oak_leaves", "minecraft:spruce_leaves",
            "minecraft:birch_leaves", "minecraft:jungle_leaves", "minecraft:acacia_leaves",
            "minecraft:dark_oak_leaves", "minecraft:mangrove_leaves", "minecraft:cherry_leaves",
            "minecraft:azalea_leaves");
    public static final TagKey<Block> LOGS = tag("logs", "minecraft:oak_log", "minecraft:spruce_log",
            "minecraft:birch_log", "minecraft:jungle_log", "minecraft:acacia_log", "minecraft:dark_oak_log",
            "minecraft:mangrove_log", "minecraft:cherry_log");

    private BlockTags() {
    }

    /** Host side: makes sure the built-in contents are declared. */
    public static void bootstrap() {
    }

    /**
     * Each tag gets fixed built-in entries here, unlike Minecraft, where a BlockTags key carries
     * no contents and its entries come only from loaded data packs.
     */
    private static TagKey<Block> tag(String path, String... entries) {
        return TagLoader.builtIn(TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path)), entries);
    }
}
