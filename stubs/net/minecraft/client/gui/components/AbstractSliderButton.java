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
import net.minecraft.network.chat.Component;

public class AbstractSliderButton extends AbstractWidget {
    protected AbstractSliderButton() { }
    public AbstractSliderButton(int a0, int a1, int a2, int a3, Component a4, double a5) { }
    protected void applyValue() { }
    protected void updateMessage() { }
}
