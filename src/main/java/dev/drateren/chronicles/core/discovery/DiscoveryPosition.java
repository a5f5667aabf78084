/*
 * Block coordinates in a named dimension; the coordinates themselves are unchecked.
 */
package dev.drateren.chronicles.core.discovery;

public record DiscoveryPosition(String dimension, int x, int y, int z) {
    public DiscoveryPosition {
        DiscoveryValues.identifier(dimension, "dimension ID");
    }
}
