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
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public String plainSubstrByWidth(String a0, int a1) { return null; }
    public List<FormattedCharSequence> split(FormattedText a0, int a1) { return null; }
    public List<FormattedText> splitIgnoringLanguage(FormattedText a0, int a1) { return null; }
    public int width(String a0) { return 0; }
    public int width(FormattedText a0) { return 0; }
}
