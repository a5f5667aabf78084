// Stand-in for the host API (Minecraft's KeyEvent): a key press; key codes are the platform's (GLFW: 71 = G, 257 = Enter).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public KeyEvent(int key) {
        this(key, 0, 0);
    }
}
