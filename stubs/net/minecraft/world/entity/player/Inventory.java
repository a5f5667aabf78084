// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.entity.player;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public boolean canPlaceItem(int a0, ItemStack a1) { return false; }
    public int getContainerSize() { return 0; }
    public ItemStack getItem(int a0) { return null; }
    public int getMaxStackSize(ItemStack a0) { return 0; }
    public NonNullList<ItemStack> getNonEquipmentItems() { return null; }
    public void setChanged() { }
    public void setItem(int a0, ItemStack a1) { }
}
