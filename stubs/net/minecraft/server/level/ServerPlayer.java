// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ClientInformation clientInformation() { return null; }
    public ServerGamePacketListenerImpl connection;
    public GameType gameMode() { return null; }
    public ServerLevel level() { return null; }
    public void sendOverlayMessage(Component a0) { }
    public void sendSystemMessage(Component a0) { }
}
