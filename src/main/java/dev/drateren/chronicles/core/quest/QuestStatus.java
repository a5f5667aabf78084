/*
 * Quest states that QuestTransitions moves through in order: ACTIVE, READY, REWARD_PENDING,
 * REWARDED.
 */
package dev.drateren.chronicles.core.quest;

public enum QuestStatus { ACTIVE, READY, REWARD_PENDING, REWARDED }
