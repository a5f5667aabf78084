// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerPlayNetworking {
    public static boolean canSend(ServerPlayer a0, CustomPacketPayload.Type<?> a1) { return false; }
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> a0, ServerPlayNetworking.PlayPayloadHandler<T> a1) { return false; }
    public static void send(ServerPlayer a0, CustomPacketPayload a1) { }
    public interface Context {
        default ServerPlayer player() { return null; }
        default MinecraftServer server() { return null; }
    }
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T a0, ServerPlayNetworking.Context a1);
    }
}
