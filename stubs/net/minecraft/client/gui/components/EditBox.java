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
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    protected EditBox() { }
    public EditBox(Font a0, int a1, int a2, int a3, int a4, Component a5) { }
    public String getValue() { return null; }
    public void setHint(Component a0) { }
    public void setMaxLength(int a0) { }
    public void setValue(String a0) { }
}
