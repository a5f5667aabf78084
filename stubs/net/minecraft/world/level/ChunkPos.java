// Stand-in for the host API (Minecraft's ChunkPos): a chunk column position packed into a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos);
    }

    /** Low 32 bits x, high 32 bits z. */
    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long asLong(int x, int z) {
        return pack(x, z);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos((int) packed, (int) (packed >>> 32));
    }

    public long pack() {
        return pack(x, z);
    }

    public long toLong() {
        return pack(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    public BlockPos getWorldPosition() {
        return new BlockPos(getMinBlockX(), 0, getMinBlockZ());
    }

    public BlockPos getBlockAt(int localX, int y, int localZ) {
        return new BlockPos(getMinBlockX() + localX, y, getMinBlockZ() + localZ);
    }

    public int getChessboardDistance(ChunkPos other) {
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
