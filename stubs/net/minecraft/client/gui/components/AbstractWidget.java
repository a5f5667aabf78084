// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.gui.components;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class AbstractWidget {
    public boolean active;
    protected void extractContents(GuiGraphicsExtractor a0, int a1, int a2, float a3) { }
    public int getHeight() { return 0; }
    public Component getMessage() { return null; }
    public int getWidth() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public boolean isFocused() { return false; }
    public boolean isHoveredOrFocused() { return false; }
    public void setMessage(Component a0) { }
    public void setTooltip(Tooltip a0) { }
    public double value;
}
