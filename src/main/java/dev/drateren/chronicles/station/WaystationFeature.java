/*
 * Places a small field-station feature in one chunk during world generation, and only when that
 * chunk is fully suitable. place first checks that the region is centred on the target chunk and
 * that the chunk has no station and no structures. It then checks that the surface is flat and dry
 * and that every block it will write to can be written. Only then does it build floors, three wall
 * rooms, fixed furniture and variant-specific details with a loot barrel. Last, it attaches the
 * seed to the chunk so the chunk is never built twice.
 */
package dev.drateren.chronicles.station;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

public record WaystationFeature() implements Feature {
	public static final MapCodec<WaystationFeature> CODEC = MapCodec.unit(new WaystationFeature());
	private static final TagKey<Block> FOUNDATION = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("drateren_chronicles", "station_foundation"));

	@Override public MapCodec<? extends Feature> codec() { return CODEC; }
	@Override public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		if (!(level instanceof WorldGenRegion region)) return false;
		// floorDiv rounds toward negative infinity, so an origin x of -5 gives -1 * 16 = -16, the
		// true chunk corner; plain division would give 0.
		int minX = Math.floorDiv(origin.getX(), 16) * 16;
		int minZ = Math.floorDiv(origin.getZ(), 16) * 16;
		// Only place while the region is centred on the target chunk
		if (region.getCenter().x() != minX >> 4 || region.getCenter().z() != minZ >> 4) return false;
		ChunkAccess chunk = region.getChunk(minX >> 4, minZ >> 4);
		// The attachment is set only after a successful build, so any later call for this chunk
		// stops here.
		if (chunk.hasAttached(StationAttachments.STATION)) return false;
		// Any valid structure start or non-empty reference list in the chunk rejects it, so the
		// station never overlaps generated structures.
		if (chunk.getAllStarts().values().stream().anyMatch(start -> start != null && start.isValid()) || chunk.getAllReferences().values().stream().anyMatch(refs -> !refs.isEmpty())) return false;
		int[][] ground = new int[16][16];
		int floor = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
		for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
			// OCEAN_FLOOR_WG counts from the first free block, so subtracting one gives the
			// topmost solid block of the column.
			int ceiling = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, minX + x, minZ + z) - 1;
			BlockPos pos = new BlockPos(minX + x, ceiling, minZ + z);
			// Each column needs at least seven blocks of headroom under the build limit, a
			// foundation-tagged surface, no fluid above it and two occluding blocks beneath it.
			if (ceiling < level.getMinY() + 2 || ceiling + 7 >= level.getMaxY() || !level.getBlockState(pos).is(FOUNDATION) || !level.getFluidState(pos.above()).isEmpty() || !level.getBlockState(pos.below()).canOcclude() || !level.getBlockState(pos.below(2)).canOcclude()) return false;
			ground[x][z] = ceiling;
			floor = Math.min(floor, ceiling);
			top = Math.max(top, ceiling);
			// The surface may vary by at most three blocks: heights 64 to 67 pass, and a later 68
			// rejects the chunk at once.
			if (top - floor > 3) return false;
		}
		// Each block from the column's ground up to six above the highest column is checked before
		// anything is written, so a failure leaves the chunk untouched.
		for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = ground[x][z]; y <= top + 6; y++) {
			BlockPos pos = new BlockPos(minX + x, y, minZ + z);
			if (!region.ensureCanWrite(pos) || level.getBlockState(pos).hasBlockEntity() || !level.getFluidState(pos).isEmpty()) return false;
		}
		StationVariant[] variants = StationVariant.values();
		StationSeed seed = new StationSeed(1, minX, top, minZ, random.nextInt(4), variants[random.nextInt(variants.length)]);
		build(level, random, seed, ground);
		chunk.setAttached(StationAttachments.STATION, seed);
		return true;
	}

	private static void build(WorldGenLevel level, RandomSource random, StationSeed seed, int[][] ground) {
		for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
			int wx = seed.minX() + x, wz = seed.minZ() + z;
			// Columns lower than the station floor are filled with cobblestone up to it, so the
			// platform has no gaps underneath.
			for (int y = ground[x][z] + 1; y < seed.floorY(); y++) level.setBlock(new BlockPos(wx, y, wz), Blocks.COBBLESTONE.defaultBlockState(), 2);
			for (int y = 1; y <= 6; y++) put(level, seed, x, y, z, Blocks.AIR);
			// The order of these checks sets priority: the strip under the rooms wins, then the
			// courtyard stone, then the path along x 6 to 8 and row z 11. Random draws happen only
			// in the branches that need them.
			Block base = z >= 12 && x >= 1 && x <= 14 ? Blocks.SPRUCE_PLANKS :
				seed.variant() == StationVariant.UNDEAD_COURTYARD && x >= 2 && x <= 13 && z <= 11 ? Blocks.STONE_BRICKS :
				x >= 6 && x <= 8 || z == 11 ? (random.nextBoolean() ? Blocks.COBBLESTONE : Blocks.MOSSY_COBBLESTONE) :
				seed.variant() == StationVariant.OVERGROWN_RESEARCH && random.nextBoolean() ? Blocks.MOSS_BLOCK : Blocks.COARSE_DIRT;
			put(level, seed, x, 0, z, base);
		}
		room(level, random, seed, 1, 4, 2);
		room(level, random, seed, 5, 9, 7);
		room(level, random, seed, 10, 14, 12);
		put(level, seed, 2, 1, 14, Blocks.BOOKSHELF);
		put(level, seed, 6, 1, 14, Blocks.LECTERN);
		put(level, seed, 11, 1, 14, Blocks.CRAFTING_TABLE);
		for (int x : new int[]{1, 14}) { put(level, seed, x, 1, 2, Blocks.OAK_LOG); put(level, seed, x, 2, 2, Blocks.OAK_LOG); put(level, seed, x, 3, 2, Blocks.LANTERN); }
		if (seed.variant() == StationVariant.OVERGROWN_RESEARCH) {
			for (int x = 2; x <= 4; x++) for (int z = 3; z <= 7; z++) if (random.nextInt(3) == 0) put(level, seed, x, 1, z, Blocks.MOSS_CARPET);
			put(level, seed, 11, 1, 5, Blocks.COMPOSTER); put(level, seed, 12, 1, 5, Blocks.FLOWER_POT);
			loot(level, random, seed, 3, 14, "chests/village/village_cartographer");
		} else if (seed.variant() == StationVariant.RANSACKED_SUPPLIES) {
			put(level, seed, 3, 1, 5, Blocks.HAY_BLOCK); put(level, seed, 4, 1, 5, Blocks.OAK_SLAB);
			put(level, seed, 12, 1, 8, Blocks.COBBLESTONE_SLAB); put(level, seed, 14, 1, 13, Blocks.AIR); put(level, seed, 14, 2, 13, Blocks.AIR);
			loot(level, random, seed, 12, 14, "chests/village/village_weaponsmith");
		} else loot(level, random, seed, 7, 14, "chests/simple_dungeon");
	}

	/**
	 * Builds one hut in rows z 12 to 15 with a wall at each end x, and a doorway at x = opening.
	 * For example, minX 1, maxX 4 and opening 2 give walls at x 1 and 4 and doors at x 2.
	 */
	private static void room(WorldGenLevel level, RandomSource random, StationSeed seed, int minX, int maxX, int opening) {
		for (int x = minX; x <= maxX; x++) for (int z = 12; z <= 15; z++) for (int y = 1; y <= 3; y++) {
			boolean boundary = x == minX || x == maxX || z == 12 || z == 15;
			// Leave a two-high doorway in the front and back walls
			if (!boundary || x == opening && (z == 12 || z == 15) && y <= 2) continue;
			put(level, seed, x, y, z, y == 1 ? Blocks.STONE_BRICKS : Blocks.OAK_PLANKS);
		}
		// In the ransacked variant, about one roof slab in three is left out.
		for (int x = minX; x <= maxX; x++) for (int z = 12; z <= 15; z++) if (!(seed.variant() == StationVariant.RANSACKED_SUPPLIES && random.nextInt(3) == 0)) put(level, seed, x, 4, z, Blocks.SPRUCE_SLAB);
	}

	private static void loot(WorldGenLevel level, RandomSource random, StationSeed seed, int x, int z, String table) {
		BlockPos pos = seed.point(x, 1, z).blockPos();
		// The barrel must exist before the loot table is set, because the table is stored on its
		// block entity.
		level.setBlock(pos, Blocks.BARREL.defaultBlockState(), 2);
		RandomizableContainer.setBlockEntityLootTable(level, random, pos, ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("minecraft", table)));
	}

	private static void put(WorldGenLevel level, StationSeed seed, int x, int y, int z, Block block) {
		BlockState state = block.defaultBlockState();
		// Flag 2 updates clients without neighbour updates, which avoids chain reactions during
		// generation.
		level.setBlock(seed.point(x, y, z).blockPos(), state, 2);
	}
}
