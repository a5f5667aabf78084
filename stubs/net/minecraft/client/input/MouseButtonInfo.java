// Stand-in for the host API (Minecraft's MouseButtonInfo): which pointer button (0 = left) and the modifier keys.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
