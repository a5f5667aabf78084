// Stand-in for the host API (Minecraft's ChunkGenerator): plain deterministic terrain from the seed
// (rolling stone hills with soil, sea, biomes, trees, a few simple structures), then the features
// added through Fabric's BiomeModifications.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.Structures;

public class ChunkGenerator {
    public static final int SEA_LEVEL = 63;
    /** One chunk in this many (on land) gets a structure. */
    private static final int STRUCTURE_RARITY = 40;

    private final ResourceKey<Level> dimension;
    private final long seed;

    public ChunkGenerator(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    public int getSeaLevel() {
        // The End gets 32 here, whereas Minecraft's End noise settings give a sea level of 0;
        // fillTerrain puts no fluid in the End either way.
        return dimension == Level.OVERWORLD ? SEA_LEVEL : 32;
    }

    // --- terrain shape

    /** The y of the top terrain block (before trees and structures) of the column. */
    public int surfaceHeight(int x, int z) {
        if (dimension == Level.NETHER) return 34 + (int) Math.floor(8 * noise(x / 40.0, z / 40.0, 21));
        if (dimension == Level.END) {
            return x * x + z * z < 120 * 120 ? 58 + (int) Math.floor(3 * noise(x / 24.0, z / 24.0, 31)) : BlockGetter.MIN_Y - 1;
        }
        double h = 66 + 14 * noise(x / 160.0, z / 160.0, 1) + 5 * noise(x / 48.0, z / 48.0, 2)
                + 1.5 * noise(x / 14.0, z / 14.0, 3);
        return (int) Math.floor(h);
    }

    public ResourceKey<Biome> biomeAt(int x, int z) {
        if (dimension == Level.NETHER) return Biomes.NETHER_WASTES;
        if (dimension == Level.END) return x * x + z * z < 120 * 120 ? Biomes.THE_END : Biomes.THE_VOID;
        int top = surfaceHeight(x, z);
        if (top < SEA_LEVEL - 1) return Biomes.OCEAN;
        if (top < SEA_LEVEL + 1) return Biomes.BEACH;
        double temperature = noise(x / 420.0, z / 420.0, 10) + 0.25 * noise(x / 90.0, z / 90.0, 11);
        double humidity = noise(x / 380.0, z / 380.0, 12) + 0.25 * noise(x / 80.0, z / 80.0, 13);
        if (temperature < -0.35) return Biomes.SNOWY_PLAINS;
        if (temperature < -0.15) return Biomes.TAIGA;
        if (temperature > 0.3) return humidity < -0.05 ? Biomes.DESERT : humidity > 0.2 ? Biomes.JUNGLE : Biomes.SAVANNA;
        if (humidity > 0.35) return Biomes.SWAMP;
        if (humidity > 0.15) return Biomes.DARK_FOREST;
        if (humidity > -0.1) return Biomes.FOREST;
        return Biomes.PLAINS;
    }

    /** Host side: a land column near the origin (top block y + 1), for spawning. */
    public BlockPos findSpawn() {
        for (int r = 0; r < 2048; r += 8) {
            for (int dx = -r; dx <= r; dx += 8) {
                for (int dz = -r; dz <= r; dz += 8) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    ResourceKey<Biome> biome = biomeAt(dx, dz);
                    if (biome != Biomes.OCEAN && biome != Biomes.BEACH && biome != Biomes.THE_VOID) {
                        return new BlockPos(dx, surfaceHeight(dx, dz) + 1, dz);
                    }
                }
            }
        }
        return new BlockPos(0, surfaceHeight(0, 0) + 1, 0);
    }

    // --- generation steps

    /** Stone, soil, water, bedrock and trees of one chunk. */
    public void fillTerrain(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        BlockState stone = (dimension == Level.NETHER ? Blocks.NETHERRACK : dimension == Level.END ? Blocks.END_STONE : Blocks.STONE).defaultBlockState();
        BlockState deepslate = dimension == Level.OVERWORLD ? Blocks.DEEPSLATE.defaultBlockState() : stone;
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        BlockState fluid = (dimension == Level.NETHER ? Blocks.LAVA : Blocks.WATER).defaultBlockState();
        int sea = getSeaLevel();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = pos.getMinBlockX() + lx, z = pos.getMinBlockZ() + lz;
                int top = surfaceHeight(x, z);
                if (top < BlockGetter.MIN_Y) continue;
                ResourceKey<Biome> biome = biomeAt(x, z);
                Block surface = surfaceBlock(biome, top);
                Block under = underBlock(biome);
                if (dimension == Level.OVERWORLD) chunk.setBlockState(new BlockPos(x, BlockGetter.MIN_Y, z), bedrock, false);
                int from = dimension == Level.END ? top - 12 : BlockGetter.MIN_Y + (dimension == Level.OVERWORLD ? 1 : 0);
                for (int y = from; y <= top; y++) {
                    BlockState state = y == top ? surface.defaultBlockState() : y > top - 4 ? under.defaultBlockState()
                            : y < 0 ? deepslate : stone;
                    chunk.setBlockState(new BlockPos(x, y, z), state, false);
                }
                if (dimension != Level.END) {
                    for (int y = top + 1; y < sea; y++) chunk.setBlockState(new BlockPos(x, y, z), fluid, false);
                }
                if (dimension == Level.NETHER) {
                    for (int y = 110; y < 128; y++) chunk.setBlockState(new BlockPos(x, y, z), y == 127 ? bedrock : stone, false);
                }
            }
        }
        if (dimension == Level.OVERWORLD) decorate(chunk);
        chunk.primeHeightmaps();
    }

    private static Block surfaceBlock(ResourceKey<Biome> biome, int top) {
        if (biome == Biomes.DESERT || biome == Biomes.BEACH) return Blocks.SAND;
        if (biome == Biomes.OCEAN) return top < SEA_LEVEL - 12 ? Blocks.GRAVEL : Blocks.SAND;
        if (biome == Biomes.SNOWY_PLAINS) return Blocks.SNOW_BLOCK;
        if (biome == Biomes.NETHER_WASTES) return Blocks.NETHERRACK;
        if (biome == Biomes.THE_END || biome == Biomes.THE_VOID) return Blocks.END_STONE;
        return Blocks.GRASS_BLOCK;
    }

    private static Block underBlock(ResourceKey<Biome> biome) {
        if (biome == Biomes.DESERT) return Blocks.SANDSTONE;
        if (biome == Biomes.BEACH || biome == Biomes.OCEAN) return Blocks.SAND;
        if (biome == Biomes.NETHER_WASTES) return Blocks.NETHERRACK;
        if (biome == Biomes.THE_END || biome == Biomes.THE_VOID) return Blocks.END_STONE;
        return Blocks.DIRT;
    }

    /** Trees and grass kept inside the chunk, so generation never spills into neighbours. */
    private void decorate(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        RandomSource random = RandomSource.create(hash(pos.x(), pos.z(), 101));
        ResourceKey<Biome> biome = biomeAt(pos.getMinBlockX() + 8, pos.getMinBlockZ() + 8);
        int trees;
        Block log = Blocks.OAK_LOG, leaves = Blocks.OAK_LEAVES;
        if (biome == Biomes.FOREST) trees = 5;
        else if (biome == Biomes.DARK_FOREST) { trees = 8; log = Blocks.DARK_OAK_LOG; leaves = Blocks.DARK_OAK_LEAVES; }
        else if (biome == Biomes.TAIGA) { trees = 4; log = Blocks.SPRUCE_LOG; leaves = Blocks.SPRUCE_LEAVES; }
        else if (biome == Biomes.SNOWY_PLAINS) { trees = random.nextInt(3) == 0 ? 1 : 0; log = Blocks.SPRUCE_LOG; leaves = Blocks.SPRUCE_LEAVES; }
        else if (biome == Biomes.JUNGLE) { trees = 6; log = Blocks.JUNGLE_LOG; leaves = Blocks.JUNGLE_LEAVES; }
        else if (biome == Biomes.SWAMP) trees = 2;
        else if (biome == Biomes.PLAINS || biome == Biomes.SAVANNA) trees = random.nextInt(4) == 0 ? 1 : 0;
        else trees = 0;
        for (int i = 0; i < trees; i++) {
            tree(chunk, random, pos.getMinBlockX() + 2 + random.nextInt(12), pos.getMinBlockZ() + 2 + random.nextInt(12), log, leaves);
        }
        boolean grassy = biome == Biomes.PLAINS || biome == Biomes.FOREST || biome == Biomes.SAVANNA
                || biome == Biomes.JUNGLE || biome == Biomes.SWAMP || biome == Biomes.TAIGA || biome == Biomes.DARK_FOREST;
        if (!grassy) return;
        Block plant = biome == Biomes.TAIGA ? Blocks.FERN : Blocks.SHORT_GRASS;
        for (int i = 0; i < 10; i++) {
            int x = pos.getMinBlockX() + random.nextInt(16), z = pos.getMinBlockZ() + random.nextInt(16);
            int top = topSolid(chunk, x, z);
            if (chunk.getBlockState(new BlockPos(x, top, z)).is(Blocks.GRASS_BLOCK)
                    && chunk.getBlockState(new BlockPos(x, top + 1, z)).isAir()) {
                chunk.setBlockState(new BlockPos(x, top + 1, z), plant.defaultBlockState(), false);
            }
        }
    }

    private static int topSolid(ChunkAccess chunk, int x, int z) {
        int y = chunk.getMaxY();
        while (y > chunk.getMinY() && chunk.getBlockState(new BlockPos(x, y, z)).isAir()) y--;
        return y;
    }

    private static void tree(ChunkAccess chunk, RandomSource random, int x, int z, Block log, Block leaves) {
        int ground = topSolid(chunk, x, z);
        BlockState soil = chunk.getBlockState(new BlockPos(x, ground, z));
        if (!soil.is(Blocks.GRASS_BLOCK) && !soil.is(Blocks.DIRT) && !soil.is(Blocks.SNOW_BLOCK)) return;
        int height = 4 + random.nextInt(3);
        int top = ground + height;
        for (int dy = -2; dy <= 1; dy++) {
            int radius = dy <= -1 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2 && random.nextBoolean()) continue;
                    BlockPos at = new BlockPos(x + dx, top + dy, z + dz);
                    if (chunk.getBlockState(at).isAir()) chunk.setBlockState(at, leaves.defaultBlockState(), false);
                }
            }
        }
        for (int y = ground + 1; y < top; y++) chunk.setBlockState(new BlockPos(x, y, z), log.defaultBlockState(), false);
        chunk.setBlockState(new BlockPos(x, ground, z), Blocks.DIRT.defaultBlockState(), false);
    }

    /** Now and then a small building on land, recorded as a structure start with one piece. */
    public void placeStructures(ChunkAccess chunk) {
        if (dimension != Level.OVERWORLD) return;
        ChunkPos pos = chunk.getPos();
        if (Math.floorMod(hash(pos.x(), pos.z(), 77), STRUCTURE_RARITY) != 0) return;
        int cx = pos.getMinBlockX() + 8, cz = pos.getMinBlockZ() + 8;
        ResourceKey<Biome> biome = biomeAt(cx, cz);
        if (biome == Biomes.OCEAN || biome == Biomes.BEACH) return;
        Structure structure = biome == Biomes.DESERT ? Structures.DESERT_PYRAMID
                : biome == Biomes.JUNGLE ? Structures.JUNGLE_PYRAMID
                : biome == Biomes.SWAMP ? Structures.SWAMP_HUT
                : biome == Biomes.SNOWY_PLAINS ? Structures.IGLOO
                : biome == Biomes.PLAINS ? Structures.VILLAGE_PLAINS : Structures.PILLAGER_OUTPOST;
        int w = structure.width(), h = structure.height();
        int x0 = cx - w / 2, z0 = cz - w / 2;
        int base = surfaceHeight(cx, cz) + 1;
        BlockState wall = structure.wall().defaultBlockState();
        for (int x = x0; x < x0 + w; x++) {
            for (int z = z0; z < z0 + w; z++) {
                for (int y = surfaceHeight(x, z); y < base; y++) chunk.setBlockState(new BlockPos(x, y, z), wall);
                for (int y = base; y < base + h; y++) {
                    boolean shell = x == x0 || x == x0 + w - 1 || z == z0 || z == z0 + w - 1 || y == base || y == base + h - 1;
                    boolean door = z == z0 && x == cx && (y == base + 1 || y == base + 2);
                    chunk.setBlockState(new BlockPos(x, y, z), shell && !door ? wall : Blocks.AIR.defaultBlockState());
                }
                for (int y = base + h; y <= base + h + 8; y++) chunk.setBlockState(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState());
            }
        }
        BoundingBox box = new BoundingBox(x0, base, z0, x0 + w - 1, base + h - 1, z0 + w - 1);
        chunk.setStartForStructure(structure, new StructureStart(structure, pos, List.of(new StructurePiece(box))));
        chunk.addReferenceForStructure(structure, pos.pack());
    }

    /** Runs every feature added through BiomeModifications whose selector accepts the chunk's biome. */
    public void applyBiomeDecoration(WorldGenLevel region, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        ResourceKey<Biome> biomeKey = biomeAt(pos.getMinBlockX() + 8, pos.getMinBlockZ() + 8);
        Biome biome = BuiltInRegistries.BIOME.getValue(biomeKey);
        BiomeSelectionContext context = new BiomeSelectionContext() {
            @Override
            public ResourceKey<Biome> getBiomeKey() {
                return biomeKey;
            }

            @Override
            public Biome getBiome() {
                return biome;
            }
        };
        int index = 0;
        // Only features added through BiomeModifications run here. The biome's own feature lists,
        // which Minecraft places step by step in GenerationStep order, are never placed, and each
        // random is seeded from the chunk position and the feature's index in this list rather
        // than from Minecraft's decoration seed.
        for (BiomeModifications.AddedFeature added : BiomeModifications.addedFeatures()) {
            index++;
            if (!added.selector().test(context)) continue;
            PlacedFeature placed = PlacedFeature.resolve(added.placedFeature());
            if (placed == null) continue;
            RandomSource random = RandomSource.create(hash(pos.x(), pos.z(), 1000 + index));
            try {
                placed.placeWithOrigin(region, this, random, new BlockPos(pos.getMinBlockX(), region.getMinY(), pos.getMinBlockZ()));
            } catch (RuntimeException e) {
                throw new IllegalStateException("Feature placement failed: " + added.placedFeature().identifier() + " in chunk " + pos, e);
            }
        }
    }

    // --- noise

    /** Smooth value noise in about [-1, 1]. */
    private double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double u = fade(x - x0), v = fade(z - z0);
        double a = lattice(x0, z0, salt), b = lattice(x0 + 1, z0, salt);
        double c = lattice(x0, z0 + 1, salt), d = lattice(x0 + 1, z0 + 1, salt);
        return lerp(v, lerp(u, a, b), lerp(u, c, d));
    }

    private static double fade(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    private double lattice(int x, int z, int salt) {
        return (hash(x, z, salt) >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    private long hash(int x, int z, int salt) {
        long h = seed ^ salt * 0x9E3779B97F4A7C15L;
        h += x * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h += z * 0x165667B19E3779F9L;
        h ^= h >>> 32;
        h *= 0xD6E8FEB86659FD93L;
        h ^= h >>> 32;
        h *= 0xD6E8FEB86659FD93L;
        return h ^ h >>> 32;
    }
}
