/*
 * Builds two textures in code and registers them with the client texture manager under FABRIC and
 * FLAT: a 32 by 32 grey woven pattern and a single opaque white pixel. The colour constants are
 * kept alongside these ids. register needs Minecraft.getInstance() to already have a texture
 * manager.
 */
package dev.drateren.chronicles.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

final class SpiritMaterials {
    static final Identifier FABRIC = Identifier.fromNamespaceAndPath(
            "drateren_chronicles", "spirit_linen");
    static final Identifier FLAT = Identifier.fromNamespaceAndPath(
            "drateren_chronicles", "spirit_flat_material");
    static final int CLOTH = 0xFFE6DAC0;
    static final int LINING = 0xFF272529;
    static final int PATCH = 0xFF649A9B;
    static final int STITCH = 0xFF78543A;

    private SpiritMaterials() {
    }

    static void register() {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        DynamicTexture linen = new DynamicTexture("Drateren spirit linen", 32, 32, false);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // (3x + 5y) mod 11 picks the shade, giving diagonal stripes that repeat every 11
                // steps. (0,0) and (2,1) give 0, so 229; (1,0) gives 3, so 251.
                int shade = switch ((x * 3 + y * 5) % 11) {
                    case 0 -> 229;
                    case 1, 2 -> 241;
                    default -> 251;
                };
                // Writing the same value to red, green and blue with full alpha makes an opaque
                // grey.
                linen.getPixels().setPixel(x, y, 0xFF000000 | shade << 16 | shade << 8 | shade);
            }
        }
        // Pixels are uploaded before registering so the registered texture already holds the
        // pattern.
        linen.upload();
        manager.register(FABRIC, linen);
        DynamicTexture flat = new DynamicTexture("Drateren spirit flat material", 1, 1, false);
        flat.getPixels().setPixel(0, 0, 0xFFFFFFFF);
        flat.upload();
        manager.register(FLAT, flat);
    }
}
