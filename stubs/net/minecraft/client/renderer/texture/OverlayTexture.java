// Stand-in for the host API (Minecraft's OverlayTexture): the packed "no overlay" coordinate.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 0;
}
