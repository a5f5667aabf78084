// Stand-in for the host API (Minecraft's DynamicTexture): a texture built from pixels in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final String label;
    private final NativeImage pixels;
    private int uploads;

    public DynamicTexture(String label, int width, int height, boolean clearToBlack) {
        this.label = label;
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Marks the pixels as sent to the GPU. */
    public void upload() {
        // Counts only; Minecraft sends pixels to GPU.
        uploads++;
    }

    public int uploadCount() {
        return uploads;
    }

    public String label() {
        return label;
    }
}
