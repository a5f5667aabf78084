// Stand-in for the host API (Minecraft's TextureManager): textures by id.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    /**
     * Unknown ids give null; the game loads one instead.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
