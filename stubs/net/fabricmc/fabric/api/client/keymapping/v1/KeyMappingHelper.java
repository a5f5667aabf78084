// Stand-in for the host API (Fabric's KeyMappingHelper): adds a key mapping to the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMapping.register(mapping);
    }
}
