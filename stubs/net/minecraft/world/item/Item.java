// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.item;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    protected Item() { }
    public Item(Item.Properties a0) { }
    protected InteractionResult use(Level a0, Player a1, InteractionHand a2) { return null; }
    public static class Properties {
        public Properties() { }
        public <T> Item.Properties component(DataComponentType<T> a0, T a1) { return null; }
        public Item.Properties setId(ResourceKey<Item> a0) { return null; }
        public Item.Properties stacksTo(int a0) { return null; }
    }
    /** What a tooltip is built against (registries, map data); the stand-in carries nothing. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }
}
