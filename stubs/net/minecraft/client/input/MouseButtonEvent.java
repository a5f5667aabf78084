// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.input;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class MouseButtonEvent {
    protected MouseButtonEvent() { }
    public MouseButtonEvent(double a0, double a1, MouseButtonInfo a2) { }
    public int button() { return 0; }
    public MouseButtonInfo buttonInfo() { return null; }
    public double x() { return 0.0; }
    public double y() { return 0.0; }
}
