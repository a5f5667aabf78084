// Stand-in for the host API (Minecraft's DataComponents): the item data components the mod names.
package net.minecraft.core.component;

public final class DataComponents {
    /** Present on items that block attacks (shields); the value is unused here. */
    public static final DataComponentType<Object> BLOCKS_ATTACKS = DataComponentType.named("minecraft:blocks_attacks");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.named("minecraft:enchantment_glint_override");

    private DataComponents() {
    }
}
