// Stand-in for the host API (Minecraft's InteractionHand): which hand holds the item.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
