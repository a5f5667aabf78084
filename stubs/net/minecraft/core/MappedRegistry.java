// Stand-in for the host API (Minecraft's MappedRegistry): a Registry backed by an ordered map.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new NullPointerException("Registering null in " + key.identifier() + " as " + entryKey.identifier());
        if (!entryKey.registry().equals(key.identifier())) {
            throw new IllegalArgumentException("Key " + entryKey + " does not belong to registry " + key.identifier());
        }
        if (byId.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Duplicate registration of " + entryKey.identifier() + " in " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value already registered in " + key.identifier() + " as "
                    + byValue.get(value).key().identifier() + ": " + value);
        }
        Holder.Reference<T> ref = Holder.Reference.of(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        values.add(value);
        return ref;
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        if (entryKey == null || !entryKey.registry().equals(key.identifier())) return Optional.empty();
        return get(entryKey.identifier());
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = value == null ? null : byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = value == null ? null : byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        // This returns a copy, where the game returns an unmodifiable view of its id map's keys.
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized int size() {
        return values.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
