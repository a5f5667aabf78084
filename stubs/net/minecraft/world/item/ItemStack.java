// Stand-in for the host API (Minecraft's ItemStack): an item, a count and component overrides, with real count semantics.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, true);

    private final Item item;
    private int count;
    private final boolean emptyConstant;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    /**
     * Enchantments and the custom name live outside the component map here, so get never returns
     * them. Vanilla stores both as components.
     */
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;
    private Component customName;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, false);
    }

    private ItemStack(Item item, int count, boolean emptyConstant) {
        this.item = item;
        this.count = count;
        this.emptyConstant = emptyConstant;
    }

    /** Same item and the same components and enchantments (counts may differ). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components) && a.enchantments.equals(b.enchantments)
                && Objects.equals(a.customName, b.customName);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public boolean isEmpty() {
        return emptyConstant || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (emptyConstant) return;
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        // This ignores a per-stack max stack size. Vanilla reads the stack's own component.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        copy.enchantments = enchantments;
        copy.customName = customName;
        return copy;
    }

    /** Takes up to amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /** True when the stack overrides the component or its item has it by default. */
    public boolean has(DataComponentType<?> type) {
        if (isEmpty()) return false;
        return components.containsKey(type) || item.components().containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        if (isEmpty()) return null;
        if (components.containsKey(type)) return (T) components.get(type);
        return (T) item.components().get(type);
    }

    /** Host: overrides a component on this stack. */
    public <T> void set(DataComponentType<T> type, T value) {
        if (!emptyConstant) components.put(type, value);
    }

    public ItemEnchantments getEnchantments() {
        return isEmpty() ? ItemEnchantments.EMPTY : enchantments;
    }

    /** Host: adds (or changes) an enchantment level on this stack. */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        if (!emptyConstant) enchantments = enchantments.with(enchantment, level);
    }

    public Component getHoverName() {
        if (customName != null) return customName;
        return getItem().getName(this);
    }

    /** Host: a custom name, shown instead of the item name (null clears it). */
    public void setCustomName(Component name) {
        if (!emptyConstant) customName = name;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /** Host side: the tooltip shown when the stack is hovered, its name first, then the mods' lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        // Only the name comes before the mods' lines here. Vanilla also adds enchantment,
        // attribute and other lines.
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }
}
