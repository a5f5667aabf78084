// Stand-in for the host API (Minecraft's CommandBuildContext): registry context handed to command registration (unused by the mod).
package net.minecraft.commands;

public interface CommandBuildContext {
}
