// Stand-in for the host API (Minecraft's RenderTypes): the render types the mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderTypes {
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }
}
