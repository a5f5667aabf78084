// Stand-in for the host API (Minecraft's Holder): a value, and for registry entries also its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    /** A holder for a value that is not (or not known to be) registered. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A registered entry: key plus value. */
    interface Reference<T> extends Holder<T> {
        ResourceKey<T> key();

        @Override
        default Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key());
        }

        static <T> Reference<T> of(ResourceKey<T> key, T value) {
            return new Entry<>(key, value);
        }
    }

    record Entry<T>(ResourceKey<T> key, T value) implements Reference<T> {
        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
