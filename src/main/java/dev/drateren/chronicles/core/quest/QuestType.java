/*
 * Quest objective kinds: COLLECT follows an item count, VISIT one biome, SLAY a kill count.
 */
package dev.drateren.chronicles.core.quest;

public enum QuestType { COLLECT, VISIT, SLAY }
