// Stand-in for the host API (Minecraft's KeyMapping): a named key binding that counts presses for consumeClick().
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final KeyMapping.Category category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, KeyMapping.Category category) {
        this.name = name;
        this.type = type;
        this.defaultKey = defaultKey;
        this.key = defaultKey;
        this.category = category;
    }

    /** True once per press recorded since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's display name, e.g. "G". */
    public Component getTranslatedKeyMessage() {
        return Component.literal(InputConstants.keyName(key));
    }

    public String getName() {
        return name;
    }

    public KeyMapping.Category getCategory() {
        return category;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public int getKey() {
        return key;
    }

    /** Rebinds the mapping (as the controls screen would). */
    public void setKey(int key) {
        this.key = key;
    }

    // ---- host side ----

    /** Adds a mapping to the game's controls (KeyMappingHelper.registerKeyMapping). */
    public static KeyMapping register(KeyMapping mapping) {
        synchronized (REGISTERED) {
            if (!REGISTERED.contains(mapping)) REGISTERED.add(mapping);
        }
        return mapping;
    }

    public static List<KeyMapping> registered() {
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED);
        }
    }

    /** A press of the key: every registered mapping bound to it gets a click; true if any. */
    public static boolean click(int key) {
        boolean any = false;
        for (KeyMapping mapping : registered()) {
            if (mapping.type == InputConstants.Type.KEYBOARD && mapping.key == key) {
                mapping.clickCount++;
                any = true;
            }
        }
        return any;
    }

    /** Drops pending clicks (a screen took the input or the client disconnected). */
    public static void releaseAll() {
        for (KeyMapping mapping : registered()) mapping.clickCount = 0;
    }

    public record Category(Identifier id) {
        public static KeyMapping.Category register(Identifier id) {
            return new Category(id);
        }
    }
}
