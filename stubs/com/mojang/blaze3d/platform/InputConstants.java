// Stand-in for the host API (Mojang's InputConstants): input kinds and display names of the platform's (GLFW) key codes.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_ENTER = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_NUMPADENTER = 335;

    public enum Type {
        KEYBOARD,
        MOUSE
    }

    /** Display name of a key code: letters and digits are their upper-case characters (A is 65, 0 is 48). */
    public static String keyName(int key) {
        if (key >= 'A' && key <= 'Z' || key >= '0' && key <= '9') return String.valueOf((char) key);
        return switch (key) {
            case KEY_ENTER -> "Enter";
            case KEY_ESCAPE -> "Escape";
            case KEY_BACKSPACE -> "Backspace";
            case KEY_TAB -> "Tab";
            case KEY_SPACE -> "Space";
            case KEY_RIGHT -> "Right";
            case KEY_LEFT -> "Left";
            case KEY_DOWN -> "Down";
            case KEY_UP -> "Up";
            case KEY_NUMPADENTER -> "Keypad Enter";
            default -> "Key " + key;
        };
    }

    /** Key code of a letter or digit (case ignored), or -1. */
    public static int keyOf(char c) {
        char u = Character.toUpperCase(c);
        return u >= 'A' && u <= 'Z' || u >= '0' && u <= '9' ? u : -1;
    }
}
