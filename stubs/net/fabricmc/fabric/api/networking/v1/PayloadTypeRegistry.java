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
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PayloadTypeRegistry<B> {
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return null; }
    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return null; }
    default <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> a0, StreamCodec<? super B, T> a1) { return null; }
}
