// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.gui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    public void blit(RenderPipelines.Pipeline a0, Identifier a1, int a2, int a3, float a4, float a5, int a6, int a7, int a8, int a9, int a10, int a11) { }
    public void centeredText(Font a0, Component a1, int a2, int a3, int a4) { }
    public void disableScissor() { }
    public void enableScissor(int a0, int a1, int a2, int a3) { }
    public void extractDeferredElements(int a0, int a1, float a2) { }
    public void fakeItem(ItemStack a0, int a1, int a2) { }
    public void fill(int a0, int a1, int a2, int a3, int a4) { }
    public int guiHeight() { return 0; }
    public int guiWidth() { return 0; }
    public void outline(int a0, int a1, int a2, int a3, int a4) { }
    public GuiGraphicsExtractor.Pose pose() { return null; }
    public void text(Font a0, Component a1, int a2, int a3, int a4, boolean a5) { }
    public void text(Font a0, String a1, int a2, int a3, int a4, boolean a5) { }
    public void text(Font a0, FormattedCharSequence a1, int a2, int a3, int a4, boolean a5) { }
    public int textWithWordWrap(Font a0, Component a1, int a2, int a3, int a4, int a5, boolean a6) { return 0; }
    public static class Pose {
        public GuiGraphicsExtractor.Pose popMatrix() { return null; }
        public GuiGraphicsExtractor.Pose pushMatrix() { return null; }
        public GuiGraphicsExtractor.Pose rotate(float a0) { return null; }
        public GuiGraphicsExtractor.Pose scale(float a0, float a1) { return null; }
        public GuiGraphicsExtractor.Pose translate(float a0, float a1) { return null; }
    }
}
