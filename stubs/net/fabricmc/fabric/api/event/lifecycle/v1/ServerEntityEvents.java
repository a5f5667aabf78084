// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ServerEntityEvents {
    public static Event<ServerEntityEvents.Load> ENTITY_LOAD = null;
    public static Event<ServerEntityEvents.Unload> ENTITY_UNLOAD = null;
    public interface Load {
        void onLoad(Entity a0, ServerLevel a1);
    }
    public interface Unload {
        void onUnload(Entity a0, ServerLevel a1);
    }
}
