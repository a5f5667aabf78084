// Stand-in for the host API (Minecraft's ValueInput): where an entity reads its saved fields back.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    String getStringOr(String key, String fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    boolean getBooleanOr(String key, boolean fallback);

    boolean contains(String key);

    Iterable<String> keys();

    /** The nested object written with ValueOutput.child(key), if any. */
    Optional<ValueInput> childInput(String key);

    /** The nested object, or an empty input. */
    default ValueInput childOrEmpty(String key) {
        return childInput(key).orElseGet(ValueOutput::create);
    }
}
