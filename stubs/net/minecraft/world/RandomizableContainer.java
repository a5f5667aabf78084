// Stand-in for the host API (Minecraft's RandomizableContainer): records the loot table set on a container position.
package net.minecraft.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.storage.loot.LootTable;

public interface RandomizableContainer {
    /** Remembers the loot table for the container at pos; the host reads it back with lootTableAt. */
    static void setBlockEntityLootTable(BlockGetter level, RandomSource random, BlockPos pos, ResourceKey<LootTable> table) {
        // Ignores level and random; Minecraft stores the table and a seed on the block entity.
        LootTables.BY_POS.put(new BlockPos(pos.getX(), pos.getY(), pos.getZ()), table);
    }

    /** Host: the loot table last set at pos, or null. */
    static ResourceKey<LootTable> lootTableAt(BlockPos pos) {
        return LootTables.BY_POS.get(new BlockPos(pos.getX(), pos.getY(), pos.getZ()));
    }

    /** Host: forgets every recorded loot table. */
    static void clearLootTables() {
        LootTables.BY_POS.clear();
    }

    final class LootTables {
        private static final Map<BlockPos, ResourceKey<LootTable>> BY_POS = new ConcurrentHashMap<>();

        private LootTables() {
        }
    }
}
