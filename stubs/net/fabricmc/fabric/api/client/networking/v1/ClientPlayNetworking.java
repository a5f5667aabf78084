// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPlayNetworking {
    public static boolean canSend(CustomPacketPayload.Type<?> a0) { return false; }
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> a0, ClientPlayNetworking.PlayPayloadHandler<T> a1) { return false; }
    public static void send(CustomPacketPayload a0) { }
    public interface Context {
        default Minecraft client() { return null; }
    }
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T a0, ClientPlayNetworking.Context a1);
    }
}
