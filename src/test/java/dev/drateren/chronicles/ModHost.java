package dev.drateren.chronicles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Test host: calls the entry points named in fabric.mod.json once per JVM, as the loader does,
 * then starts a server on a world folder and joins one player whose client runs in this process.
 */
public final class ModHost implements AutoCloseable {
    /**
     * Guards initialize, so later hosts in the same JVM do not run the entry points again.
     */
    private static boolean initialized;

    static {
        // Set before anything asks the loader, so a test can write the config file before start.
        try {
            System.setProperty("fabric.gameDir", Files.createTempDirectory("chronicles-game").toString());
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    public final MinecraftServer server;
    public final Minecraft client = Minecraft.getInstance();
    public final ServerPlayer player;

    private ModHost(Path world) {
        server = new MinecraftServer(world);
        server.start();
        // The UUID comes from the world path, so a restart on the same folder brings back the same
        // player and what the first run saved for them.
        player = server.getPlayerList().join("Alex", UUID.nameUUIDFromBytes(world.toString().getBytes(StandardCharsets.UTF_8)));
        // Level 2 lets the player run commands that require it.
        server.getPlayerList().setPermissionLevel(player.getUUID(), 2);
        client.connect(player);
        tick(2);
    }

    /** Starts a server on the world folder; a second start on the same folder finds what the first saved. */
    public static ModHost start(Path world) {
        initialize();
        return new ModHost(world);
    }

    private static synchronized void initialize() {
        if (initialized) return;
        // Set before the entry points run, so a failing one is not run again by the next host.
        initialized = true;
        try {
            JsonObject entrypoints;
            // fabric.mod.json is read from the test classpath. Only its main and client arrays are
            // used.
            try (InputStream in = ModHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
                entrypoints = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("entrypoints");
            }
            for (JsonElement name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            // Client entry points run only after all main ones.
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        } catch (IOException | ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** One server tick, then one client tick, per count. */
    public ModHost tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            client.tick();
        }
        return this;
    }

    /**
     * Ticks until the condition holds, for replies that come back from other threads; fails after
     * ten seconds.
     */
    public void tickUntil(BooleanSupplier condition) {
        // Uses a wall-clock deadline. The 5 ms sleeps give other threads time to reply between
        // ticks.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached");
            tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    /**
     * Runs a command as the player and returns the chat lines it sent back at once, before the two
     * ticks that follow it; replies that come later from other threads are not among them.
     */
    public List<String> command(String command) {
        int before = player.chatMessages.size();
        player.connection.handleCommand(command);
        // The messages are copied before ticking, so anything sent during the two ticks is left
        // out.
        List<String> replies = text(List.copyOf(player.chatMessages.subList(before, player.chatMessages.size())));
        tick(2);
        return replies;
    }

    public static List<String> text(List<Component> components) {
        return components.stream().map(Component::getString).toList();
    }

    @Override
    public void close() {
        // The client disconnects before the server stops.
        client.disconnect();
        server.stop();
    }
}
