// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    protected KeyMapping() { }
    public KeyMapping(String a0, InputConstants.Type a1, int a2, KeyMapping.Category a3) { }
    public boolean consumeClick() { return false; }
    public Component getTranslatedKeyMessage() { return null; }
    public static class Category {
        public static KeyMapping.Category register(Identifier a0) { return null; }
    }
}
