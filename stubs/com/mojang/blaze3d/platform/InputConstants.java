// Stand-in for the host API (Mojang's InputConstants): input kinds and display names of USB-HID key codes.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_ENTER = 40;
    public static final int KEY_ESCAPE = 41;
    public static final int KEY_BACKSPACE = 42;
    public static final int KEY_TAB = 43;
    public static final int KEY_SPACE = 44;
    public static final int KEY_RIGHT = 79;
    public static final int KEY_LEFT = 80;
    public static final int KEY_DOWN = 81;
    public static final int KEY_UP = 82;
    public static final int KEY_NUMPADENTER = 88;

    public enum Type {
        KEYBOARD,
        MOUSE
    }

    /** Display name of a key code: letters a..z are 4..29, digits 1..9, 0 are 30..39. */
    public static String keyName(int key) {
        if (key >= 4 && key <= 29) return String.valueOf((char) ('A' + key - 4));
        if (key >= 30 && key <= 38) return String.valueOf((char) ('1' + key - 30));
        return switch (key) {
            case 39 -> "0";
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
        if (u >= 'A' && u <= 'Z') return 4 + (u - 'A');
        if (u >= '1' && u <= '9') return 30 + (u - '1');
        if (u == '0') return 39;
        return -1;
    }
}
