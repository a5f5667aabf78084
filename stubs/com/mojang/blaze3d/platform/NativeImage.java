// Stand-in for the host API (Mojang's NativeImage): an ARGB pixel array in memory.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        // A heap array here; Minecraft's NativeImage holds native memory and must be closed.
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels[y * width + x] = argb;
    }

    public int getPixel(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
    }
}
