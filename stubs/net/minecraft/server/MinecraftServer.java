// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public void execute(Runnable a0) { }
    public Iterable<ServerLevel> getAllLevels() { return null; }
    public ServerLevel getLevel(ResourceKey<Level> a0) { return null; }
    public PlayerList getPlayerList() { return null; }
    public RecipeManager getRecipeManager() { return null; }
    public ResourceManager getResourceManager() { return null; }
    public int getTickCount() { return 0; }
    public Path getWorldPath(LevelResource a0) { return null; }
    public boolean isSameThread() { return false; }
}
