// Stand-in for the host API (Minecraft's Registry): id <-> value lookups over registered entries.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    /** Stores the value under the key and returns it; a second registration of the id or value throws. */
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.registerEntry(key, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    ResourceKey<? extends Registry<T>> key();

    /** Host side: adds an entry (used by the static register methods). */
    Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Set<Identifier> keySet();

    int size();

    default boolean containsKey(Identifier id) {
        return get(id).isPresent();
    }

    default boolean containsKey(ResourceKey<T> key) {
        return get(key).isPresent();
    }

    /** The value, or null when the id is not registered. */
    default T getValue(Identifier id) {
        return get(id).map(Holder::value).orElse(null);
    }

    default T getValue(ResourceKey<T> key) {
        return get(key).map(Holder::value).orElse(null);
    }

    default Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Holder<T> wrapAsHolder(T value) {
        Optional<ResourceKey<T>> key = getResourceKey(value);
        // Unlike Minecraft, which returns the registry's stored reference, this builds a new
        // Reference on each call: equal, but not the same object.
        return key.<Holder<T>>map(k -> Holder.Reference.of(k, value)).orElseGet(() -> Holder.direct(value));
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
