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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;

public class Player extends LivingEntity {
    public AbstractContainerMenu containerMenu;
    public Abilities getAbilities() { return null; }
    public ItemCooldowns getCooldowns() { return null; }
    public FoodData getFoodData() { return null; }
    public Inventory getInventory() { return null; }
    public String getScoreboardName() { return null; }
    public InventoryMenu inventoryMenu;
    public boolean isCreative() { return false; }
}
