// Stand-in for the host API (Minecraft's RenderType): how a model is drawn (kind and texture).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
