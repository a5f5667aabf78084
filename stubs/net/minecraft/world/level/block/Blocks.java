// Stand-in for the host API (Minecraft's Blocks): the vanilla blocks the mod and the generated
// terrain use, registered in BuiltInRegistries.BLOCK under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/**
 * Every entry is a plain Block with one state, unlike Minecraft, which builds many of these as
 * subclasses such as LiquidBlock, LeavesBlock, SlabBlock or ChestBlock with their own states and
 * behaviour.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block VOID_AIR = register("void_air", Block.Properties.of().air());
    public static final Block WATER = register("water", Block.Properties.of().mapColor(MapColor.WATER).liquid(FluidState.WATER));
    public static final Block LAVA = register("lava", Block.Properties.of().mapColor(MapColor.FIRE).liquid(FluidState.LAVA));

    // terrain
    public static final Block STONE = full("stone", MapColor.STONE);
    public static final Block DEEPSLATE = full("deepslate", MapColor.DEEPSLATE);
    public static final Block BEDROCK = full("bedrock", MapColor.STONE);
    public static final Block DIRT = full("dirt", MapColor.DIRT);
    public static final Block COARSE_DIRT = full("coarse_dirt", MapColor.DIRT);
    public static final Block GRASS_BLOCK = full("grass_block", MapColor.GRASS);
    public static final Block PODZOL = full("podzol", MapColor.PODZOL);
    public static final Block MUD = full("mud", MapColor.COLOR_BROWN);
    public static final Block SAND = full("sand", MapColor.SAND);
    public static final Block SANDSTONE = full("sandstone", MapColor.SAND);
    public static final Block GRAVEL = full("gravel", MapColor.STONE);
    public static final Block CLAY = full("clay", MapColor.CLAY);
    public static final Block SNOW_BLOCK = full("snow_block", MapColor.SNOW);
    public static final Block ICE = register("ice", Block.Properties.of().mapColor(MapColor.ICE).noOcclusion());
    public static final Block PACKED_ICE = full("packed_ice", MapColor.ICE);
    public static final Block NETHERRACK = full("netherrack", MapColor.NETHER);
    public static final Block END_STONE = full("end_stone", MapColor.SAND);
    public static final Block SHORT_GRASS = register("short_grass", Block.Properties.of().mapColor(MapColor.PLANT)
            .shape(Block.box(2, 0, 2, 14, 13, 14)).noCollision().replaceable());
    public static final Block FERN = register("fern", Block.Properties.of().mapColor(MapColor.PLANT)
            .shape(Block.box(2, 0, 2, 14, 13, 14)).noCollision().replaceable());
    public static final Block OAK_LOG = full("oak_log", MapColor.WOOD);
    public static final Block SPRUCE_LOG = full("spruce_log", MapColor.PODZOL);
    public static final Block JUNGLE_LOG = full("jungle_log", MapColor.DIRT);
    public static final Block DARK_OAK_LOG = full("dark_oak_log", MapColor.COLOR_BROWN);
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves");

    // building blocks and furniture
    public static final Block COBBLESTONE = full("cobblestone", MapColor.STONE);
    public static final Block MOSSY_COBBLESTONE = full("mossy_cobblestone", MapColor.STONE);
    public static final Block STONE_BRICKS = full("stone_bricks", MapColor.STONE);
    public static final Block OAK_PLANKS = full("oak_planks", MapColor.WOOD);
    public static final Block SPRUCE_PLANKS = full("spruce_planks", MapColor.PODZOL);
    public static final Block OAK_SLAB = slab("oak_slab", MapColor.WOOD);
    public static final Block SPRUCE_SLAB = slab("spruce_slab", MapColor.PODZOL);
    public static final Block COBBLESTONE_SLAB = slab("cobblestone_slab", MapColor.STONE);
    public static final Block MOSS_BLOCK = full("moss_block", MapColor.COLOR_GREEN);
    public static final Block MOSS_CARPET = register("moss_carpet", Block.Properties.of().mapColor(MapColor.COLOR_GREEN)
            .shape(Block.box(0, 0, 0, 16, 1, 16)).notSolid());
    public static final Block HAY_BLOCK = full("hay_block", MapColor.COLOR_YELLOW);
    public static final Block BOOKSHELF = full("bookshelf", MapColor.WOOD);
    public static final Block CRAFTING_TABLE = full("crafting_table", MapColor.WOOD);
    public static final Block CARTOGRAPHY_TABLE = full("cartography_table", MapColor.WOOD);
    public static final Block BARREL = register("barrel", Block.Properties.of().mapColor(MapColor.WOOD).withBlockEntity());
    public static final Block CHEST = register("chest", Block.Properties.of().mapColor(MapColor.WOOD)
            .shape(Block.box(1, 0, 1, 15, 14, 15)).withBlockEntity());
    public static final Block LECTERN = register("lectern", Block.Properties.of().mapColor(MapColor.WOOD)
            .shape(Block.box(0, 0, 0, 16, 14, 16)).withBlockEntity());
    public static final Block COMPOSTER = register("composter", Block.Properties.of().mapColor(MapColor.WOOD).noOcclusion());
    public static final Block LANTERN = register("lantern", Block.Properties.of().mapColor(MapColor.METAL)
            .shape(Block.box(5, 0, 5, 11, 9, 11)).notSolid());
    public static final Block FLOWER_POT = register("flower_pot", Block.Properties.of()
            .shape(Block.box(5, 0, 5, 11, 6, 11)).notSolid());
    public static final Block TORCH = register("torch", Block.Properties.of()
            .shape(Block.box(6, 0, 6, 10, 10, 10)).noCollision());
    public static final Block GLASS = register("glass", Block.Properties.of().noOcclusion());

    private Blocks() {
    }

    private static Block full(String id, MapColor color) {
        return register(id, Block.Properties.of().mapColor(color));
    }

    /**
     * A slab here is always the bottom half, 0 to 8 of 16; Minecraft's slabs also have top and
     * double states.
     */
    private static Block slab(String id, MapColor color) {
        return register(id, Block.Properties.of().mapColor(color).shape(Block.box(0, 0, 0, 16, 8, 16)));
    }

    private static Block leaves(String id) {
        return register(id, Block.Properties.of().mapColor(MapColor.PLANT).noOcclusion());
    }

    private static Block register(String id, Block.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.BLOCK, key, new Block(properties));
    }
}
