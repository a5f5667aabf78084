// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.network;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class RegistryFriendlyByteBuf {
    public boolean readBoolean() { return false; }
    public byte[] readByteArray(int a0) { return null; }
    public double readDouble() { return 0.0; }
    public <T extends Enum<T>> T readEnum(Class<T> a0) { return null; }
    public int readInt() { return 0; }
    public UUID readUUID() { return null; }
    public String readUtf(int a0) { return null; }
    public int readVarInt() { return 0; }
    public long readVarLong() { return 0L; }
    public RegistryFriendlyByteBuf writeBoolean(boolean a0) { return null; }
    public RegistryFriendlyByteBuf writeByteArray(byte[] a0) { return null; }
    public RegistryFriendlyByteBuf writeDouble(double a0) { return null; }
    public RegistryFriendlyByteBuf writeEnum(Enum<?> a0) { return null; }
    public RegistryFriendlyByteBuf writeInt(int a0) { return null; }
    public RegistryFriendlyByteBuf writeUUID(UUID a0) { return null; }
    public RegistryFriendlyByteBuf writeUtf(String a0, int a1) { return null; }
    public RegistryFriendlyByteBuf writeVarInt(int a0) { return null; }
    public RegistryFriendlyByteBuf writeVarLong(long a0) { return null; }
}
