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
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    public static Minecraft getInstance() { return null; }
    public void execute(Runnable a0) { }
    public Font font;
    public ClientPacketListener getConnection() { return null; }
    public TextureManager getTextureManager() { return null; }
    public Gui gui;
    public ClientLevel level;
    public LocalPlayer player;
    public void setScreenAndShow(Screen a0) { }
}
