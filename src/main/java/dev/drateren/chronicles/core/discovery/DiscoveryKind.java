/*
 * Categories of discovery; biome keys cannot carry annotations.
 */
package dev.drateren.chronicles.core.discovery;

public enum DiscoveryKind {CREATURE, PLACE, BIOME}
