// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected Screen() { }
    public Screen(Component a0) { }
    public <T extends AbstractWidget> T addRenderableWidget(T a0) { return null; }
    protected void extractBackground(GuiGraphicsExtractor a0, int a1, int a2, float a3) { }
    protected void extractRenderState(GuiGraphicsExtractor a0, int a1, int a2, float a3) { }
    public Font font;
    public Font getFont() { return null; }
    public int height;
    protected void init() { }
    protected boolean isPauseScreen() { return false; }
    protected boolean keyPressed(KeyEvent a0) { return false; }
    public Minecraft minecraft;
    protected boolean mouseClicked(MouseButtonEvent a0, boolean a1) { return false; }
    protected boolean mouseDragged(MouseButtonEvent a0, double a1, double a2) { return false; }
    protected void mouseMoved(double a0, double a1) { }
    protected boolean mouseReleased(MouseButtonEvent a0) { return false; }
    protected boolean mouseScrolled(double a0, double a1, double a2, double a3) { return false; }
    protected void onClose() { }
    protected void rebuildWidgets() { }
    protected void removed() { }
    protected void repositionElements() { }
    public void setInitialFocus(AbstractWidget a0) { }
    protected void tick() { }
    public Component title;
    public int width;
}
