// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

public class AttachmentRegistry {
    public static <A> AttachmentType<A> createPersistent(Identifier a0, Codec<A> a1) { return null; }
}
