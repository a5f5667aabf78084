// Stand-in for the host API (Minecraft's RegistryAccess): finds registries by their key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Host side: every registry of the stand-in (built-in and the data-driven ones it builds in). */
    static RegistryAccess builtIn() {
        return BuiltInRegistries::lookup;
    }
}
