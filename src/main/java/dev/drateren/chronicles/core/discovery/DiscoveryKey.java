/*
 * Identifies a discovery by its kind plus a namespaced identifier.
 */
package dev.drateren.chronicles.core.discovery;

import java.util.Objects;

public record DiscoveryKey(DiscoveryKind kind, String id) {
    public DiscoveryKey {
        Objects.requireNonNull(kind, "kind");
        DiscoveryValues.identifier(id, "discovery ID");
    }
}
