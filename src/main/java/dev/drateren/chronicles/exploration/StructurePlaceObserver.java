/*
 * Turns a viewed block into a place observation when that block lies inside a piece of a generated
 * structure. Candidates come from the structure starts stored in the viewed chunk. More come from
 * starts in loaded chunks that the viewed chunk references, capped at 64 references. Candidates
 * are de-duplicated and sorted by registry id, and the first one that has a title and a piece
 * containing the block wins. The discovery key is a name-based UUID of the dimension, structure id
 * and start chunk, so the same structure always yields the same key wherever it is viewed from.
 */
package dev.drateren.chronicles.exploration;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.discovery.Observation;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Stable server-side landmark provider backed by generated structure references.
 */
final class StructurePlaceObserver implements VisiblePlaceProvider
{
    /**
     * Display titles for vanilla structure paths not already caught by the village and ruined
     * portal prefix checks. Several paths share one title.
     */
    private static final Map<String, String> TITLES = Map.ofEntries(
            Map.entry("desert_pyramid", "Пустынный храм"),
            Map.entry("jungle_pyramid", "Храм джунглей"),
            Map.entry("pillager_outpost", "Аванпост разбойников"),
            Map.entry("mansion", "Лесной особняк"),
            Map.entry("monument", "Океанский монумент"),
            Map.entry("ocean_ruin_cold", "Подводные руины"),
            Map.entry("ocean_ruin_warm", "Подводные руины"),
            Map.entry("shipwreck", "Затонувший корабль"),
            Map.entry("shipwreck_beached", "Корабль на берегу"),
            Map.entry("ancient_city", "Древний город"),
            Map.entry("stronghold", "Крепость"),
            Map.entry("mineshaft", "Заброшенная шахта"),
            Map.entry("mineshaft_mesa", "Заброшенная шахта"),
            Map.entry("trial_chambers", "Камеры испытаний"),
            Map.entry("fortress", "Крепость Незера"),
            Map.entry("bastion_remnant", "Развалины бастиона"),
            Map.entry("end_city", "Город Края"),
            Map.entry("igloo", "Иглу"),
            Map.entry("swamp_hut", "Болотная хижина")
    );

    @Override
    public Optional<Observation> observe(ServerLevel level, ServerPlayer player, BlockPos viewedBlock, long time)
    {
        // getChunkNow only returns an already loaded chunk, so viewing into unloaded terrain
        // yields nothing and never triggers a load.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                viewedBlock.getX() >> 4, viewedBlock.getZ() >> 4);
        if (chunk == null) return Optional.empty();
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        ArrayList<StructureStart> candidates = new ArrayList<>();
        // seen stops a start from being added twice when it appears both as a local start and
        // through a reference.
        HashSet<StructureStart> seen = new HashSet<>();
        for (StructureStart start : chunk.getAllStarts().values())
        {
            if (start != null && start.isValid() && start.getStructure() != null && seen.add(start))
                candidates.add(start);
        }
        // Keep the reference scan bounded instead of enumerating every source
        // chunk represented by the sets.
        int checked = 0;
        for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet())
        {
            var iterator = entry.getValue().iterator();
            // checked counts every reference across all structures, including those whose origin
            // chunk is not loaded. The 65th pushes it past 64 and ends both loops.
            while (iterator.hasNext() && ++checked <= 64)
            {
                long reference = iterator.next();
                // Each reference is a chunk position packed into a long; it points to the chunk
                // holding the structure's start.
                ChunkPos origin = ChunkPos.unpack(reference);
                LevelChunk loaded = level.getChunkSource().getChunkNow(origin.x(), origin.z());
                if (loaded == null) continue;
                StructureStart start = loaded.getStartForStructure(entry.getKey());
                if (start != null && start.isValid() && start.getStructure() != null
                        && seen.add(start)) candidates.add(start);
            }
            if (checked > 64) break;
        }
        // Sorting by id string makes the choice repeatable when several structures overlap the
        // block. A missing key sorts as the text "null".
        candidates.sort(Comparator.comparing(start -> String.valueOf(registry.getKey(start.getStructure()))));
        for (StructureStart start : candidates)
        {
            if (!start.isValid()) continue;
            Identifier id = registry.getKey(start.getStructure());
            String name = title(id);
            if (name == null) continue;
            // Containment is tested against each piece's own bounding box, so empty space between
            // pieces does not match.
            if (start.getPieces().stream().noneMatch(piece -> piece.getBoundingBox().isInside(viewedBlock)))
                continue;
            // Vanilla structures are accepted as they are; other namespaces
            // also need a built surface at the viewed block.
            if (id.getNamespace().equals("minecraft")
                    || builtSurface(chunk.getBlockState(viewedBlock)))
            {
                String dimension = level.dimension().identifier().toString();
                // For example, "minecraft:overworld|minecraft:igloo|3|-7" is hashed by
                // nameUUIDFromBytes into a fixed UUID. The viewed position is stored in the
                // observation but does not affect the key.
                String stable = dimension + "|" + id + "|" + start.getChunkPos().x() + "|"
                        + start.getChunkPos().z();
                return Optional.of(new Observation(new DiscoveryKey(DiscoveryKind.PLACE,
                        "drateren_chronicles:place/" + UUID.nameUUIDFromBytes(
                                stable.getBytes(StandardCharsets.UTF_8))), name,
                        "journal.drateren_chronicles.structure.recorded_summary",
                        new DiscoveryPosition(dimension, viewedBlock.getX(),
                                viewedBlock.getY(), viewedBlock.getZ()), time));
            }
        }
        return Optional.empty();
    }

    /**
     * Only the single viewed block is tested, so a non-vanilla structure seen at its dirt or stone
     * is rejected even if it is built nearby.
     */
    static boolean builtSurface(BlockState state)
    {
        // Rejects air, fluids, replaceable blocks and naturally generated terrain.
        return !state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced()
                && !state.is(BlockTags.DIRT) && !state.is(BlockTags.BASE_STONE_OVERWORLD)
                && !state.is(BlockTags.BASE_STONE_NETHER) && !state.is(BlockTags.SAND)
                && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)
                && !state.is(Blocks.END_STONE) && !state.is(Blocks.GRAVEL)
                && !state.is(Blocks.SNOW_BLOCK) && !state.is(Blocks.ICE)
                && !state.is(Blocks.PACKED_ICE);
    }

    private static String readable(String value)
    {
        // Underscores, slashes and hyphens become spaces, and split collapses runs of them. For
        // example, "sky_tower/top" becomes "Sky Tower Top". Only the first letter of each word is
        // uppercased; the rest is kept as is.
        String[] words = value.replace('_', ' ').replace('/', ' ').replace('-', ' ').split(" +");
        StringBuilder result = new StringBuilder();
        for (String word : words)
            if (!word.isEmpty())
            {
                // A leading separator produces an empty first word. The isEmpty check above skips
                // it, so no leading space appears.
                if (!result.isEmpty()) result.append(' ');
                result.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        return result.toString();
    }

    /**
     * Returns null only for a null id, which is how observe skips starts whose structure has no
     * registry key.
     */
    private static String title(Identifier id)
    {
        if (id == null) return null;
        if (id.getNamespace().equals("minecraft"))
        {
            // Every vanilla path beginning with village_ shares one title, whatever its biome
            // suffix.
            if (id.getPath().startsWith("village_")) return "Деревня";
            if (id.getPath().equals("ruined_portal") || id.getPath().startsWith("ruined_portal_"))
                return "Разрушенный портал";
            if (TITLES.containsKey(id.getPath())) return TITLES.get(id.getPath());
        }
        // Vanilla paths that are missing from the table use the readable path alone. Modded ids
        // append the namespace, so "examplemod:sky_tower" becomes "Sky Tower · Examplemod".
        String name = readable(id.getPath());
        if (!id.getNamespace().equals("minecraft"))
            name = name + " · " + readable(id.getNamespace());
        // Titles are cut to at most 160 characters.
        return name.length() > 160 ? name.substring(0, 160) : name;
    }
}
