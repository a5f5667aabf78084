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

public class Button extends AbstractWidget {
    protected Button() { }
    public Button(int a0, int a1, int a2, int a3, Component a4, Button.OnPress a5, Button.CreateNarration a6) { }
    public static Button.CreateNarration DEFAULT_NARRATION = null;
    public static class Builder {
        protected Builder() { }
        public Builder(Component a0, Button.OnPress a1) { }
        protected Button.Builder bounds(int a0, int a1, int a2, int a3) { return null; }
        protected Button build() { return null; }
        protected Button.Builder tooltip(Tooltip a0) { return null; }
    }
    public interface CreateNarration {
    }
    public interface OnPress {
        void onPress(Button a0);
    }
}
