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
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public Gui.Hud hud;
    public Object overlay() { return null; }
    public Screen screen() { return null; }
    public static class Hud {
        public boolean isHidden() { return false; }
    }
}
