// Stand-in for the host API (Minecraft's LevelResource): a path inside the world directory.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource DATA_DIR = new LevelResource("data");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** The relative path. */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
