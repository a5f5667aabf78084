// Stand-in for the host API (Minecraft's MinecraftServer): one-thread server driven by the host's start/tick/stop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    public static final long DEFAULT_SEED = 12345L;
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    /** Exceptions thrown by execute()d tasks (logged and kept; the server goes on). */
    public final List<Throwable> taskErrors = new CopyOnWriteArrayList<>();

    private final Path worldDirectory;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = RegistryAccess.builtIn();
    private volatile Thread serverThread;
    private Commands commands;
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDirectory) {
        this(worldDirectory, DEFAULT_SEED);
    }

    public MinecraftServer(Path worldDirectory, long seed) {
        this.worldDirectory = worldDirectory.toAbsolutePath().normalize();
        this.seed = seed;
        this.serverThread = Thread.currentThread();
    }

    // --- host side

    /**
     * Makes the calling thread the server thread, builds the commands (firing CommandRegistrationCallback),
     * fires SERVER_STARTING, creates the overworld, then fires SERVER_STARTED.
     */
    public void start() {
        if (running) {
            throw new IllegalStateException("Server already started");
        }
        serverThread = Thread.currentThread();
        try {
            Files.createDirectories(worldDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create world directory " + worldDirectory, e);
        }
        commands = new Commands(Commands.CommandSelection.INTEGRATED);
        CommandBuildContext buildContext = new CommandBuildContext() {
        };
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), buildContext, commands.getSelection());
        running = true;
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, seed));
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * One server tick: runs the tasks queued before it, hands each player's client packets to the
     * server receivers, ticks every level, then fires END_SERVER_TICK.
     */
    public void tick() {
        if (!running) {
            throw new IllegalStateException("Server is not running");
        }
        if (!isSameThread()) {
            throw new IllegalStateException("tick() must be called on the server thread");
        }
        tickCount++;
        runQueuedTasks();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (player.connection != null) {
                player.connection.connection.flushToServer(player);
            }
        }
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * Fires SERVER_STOPPING while the players are still online (as Fabric does), disconnects every
     * player, then fires SERVER_STOPPED. Queued tasks are dropped.
     */
    public void stop() {
        // Nothing is saved on stop here, unlike the game, which saves levels and players while
        // stopping.
        if (!running) {
            return;
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        running = false;
        tasks.clear();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public boolean isRunning() {
        return running;
    }

    public Commands getCommands() {
        return commands;
    }

    /** A console source with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, Commands.LEVEL_OWNERS);
    }

    public long getWorldSeed() {
        return seed;
    }

    /** Number of tasks waiting for the next tick. */
    public int pendingTaskCount() {
        return tasks.size();
    }

    private void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
                taskErrors.add(e);
            }
        }
    }

    // --- mod-called

    /** Queues the task for the start of the next tick (from any thread). */
    public void execute(Runnable task) {
        // Always queued here, even from the server thread, where the game's event loop can run the
        // task at once.
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    /** The world directory resolved by the resource's relative id (ROOT is the directory itself). */
    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
    }
}
