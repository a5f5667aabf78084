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
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemStack {
    protected ItemStack() { }
    public ItemStack(Item a0) { }
    public ItemStack(Item a0, int a1) { }
    public static ItemStack EMPTY = null;
    public static boolean isSameItemSameComponents(ItemStack a0, ItemStack a1) { return false; }
    public ItemStack copy() { return null; }
    public ItemStack copyWithCount(int a0) { return null; }
    public int getCount() { return 0; }
    public ItemEnchantments getEnchantments() { return null; }
    public Component getHoverName() { return null; }
    public Item getItem() { return null; }
    public int getMaxStackSize() { return 0; }
    public void grow(int a0) { }
    public boolean has(DataComponentType<?> a0) { return false; }
    public boolean is(Item a0) { return false; }
    public boolean isEmpty() { return false; }
    public void shrink(int a0) { }
}
