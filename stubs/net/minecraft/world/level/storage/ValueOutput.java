// Stand-in for the host API (Minecraft's ValueOutput): where an entity writes its saved fields; map-backed.
package net.minecraft.world.level.storage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface ValueOutput {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    /** A nested object under key (created, or replaced if key held something else). */
    ValueOutput child(String key);

    void discard(String key);

    /** Host: a fresh empty store; save an entity into it, then read it back through it as a ValueInput. */
    static MapStore create() {
        return new MapStore(new LinkedHashMap<>());
    }

    /** One map that is both the output and the input; nested objects are MapStores. */
    final class MapStore implements ValueOutput, ValueInput {
        private final Map<String, Object> values;

        MapStore(Map<String, Object> values) {
            this.values = values;
        }

        /** Host: the stored values (nested objects are MapStores). */
        public Map<String, Object> values() {
            return Collections.unmodifiableMap(values);
        }

        /**
         * Each value is kept as the Java object given and read back from the same map, whereas
         * Minecraft's ValueOutput writes tags.
         */
        @Override public void putString(String key, String value) { values.put(key, value); }
        @Override public void putInt(String key, int value) { values.put(key, value); }
        @Override public void putLong(String key, long value) { values.put(key, value); }
        @Override public void putFloat(String key, float value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

        @Override
        public MapStore child(String key) {
            MapStore child = new MapStore(new LinkedHashMap<>());
            values.put(key, child);
            return child;
        }

        @Override
        public void discard(String key) {
            values.remove(key);
        }

        @Override
        public Optional<ValueInput> childInput(String key) {
            return values.get(key) instanceof MapStore store ? Optional.of(store) : Optional.empty();
        }

        @Override
        public boolean contains(String key) {
            return values.containsKey(key);
        }

        @Override
        public Iterable<String> keys() {
            return Collections.unmodifiableSet(values.keySet());
        }

        @Override
        public String getStringOr(String key, String fallback) {
            return values.get(key) instanceof String s ? s : fallback;
        }

        @Override
        public int getIntOr(String key, int fallback) {
            return values.get(key) instanceof Number n ? n.intValue() : fallback;
        }

        @Override
        public long getLongOr(String key, long fallback) {
            return values.get(key) instanceof Number n ? n.longValue() : fallback;
        }

        @Override
        public float getFloatOr(String key, float fallback) {
            return values.get(key) instanceof Number n ? n.floatValue() : fallback;
        }

        @Override
        public double getDoubleOr(String key, double fallback) {
            return values.get(key) instanceof Number n ? n.doubleValue() : fallback;
        }

        @Override
        public boolean getBooleanOr(String key, boolean fallback) {
            // Only a stored Boolean counts here, so a number under the key gives the fallback, and
            // getIntOr on a stored boolean also gives its fallback, whereas Minecraft keeps
            // booleans as byte tags that both readers accept.
            return values.get(key) instanceof Boolean b ? b : fallback;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
