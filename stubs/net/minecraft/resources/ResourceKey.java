// Stand-in for the host API (Minecraft's ResourceKey): interned (registry, id) pairs, so == works.
package net.minecraft.resources;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private static final ConcurrentHashMap<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    /** The same instance for the same registry and id. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier) {
        return intern(registryKey.identifier, identifier);
    }

    /** Key of a registry itself (child of the root registry). */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName) {
        return intern(ROOT, registryName);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registryName, Identifier identifier) {
        if (identifier == null) throw new NullPointerException("identifier");
        // Entries are never dropped here, unlike the game's intern map, which holds its keys
        // weakly.
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryName + " / " + identifier,
                k -> new ResourceKey<>(registryName, identifier));
    }

    public Identifier identifier() {
        return identifier;
    }

    /** The id of the registry this key belongs to. */
    public Identifier registry() {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registryName.equals(registryKey.identifier());
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registryKey) {
        return isFor(registryKey) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}
