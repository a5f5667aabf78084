/*
 * Immutable page of one player's journal: a slice of discoveries and a slice of rewarded quest
 * history, each with its own offset and total, plus the active quest. The constructor copies both
 * lists and checks the page bounds, ownership and uniqueness. moreDiscoveries and moreHistory
 * report whether a later page exists.
 */
package dev.drateren.chronicles.core.journal;

import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Read model for the Field Journal. Discoveries page independently from quest history, which holds
 * the rewarded quests alongside the optional active quest.
 */
public record JournalView(
    UUID worldId,
    UUID ownerId,
    long discoveryRevision,
    int discoveryOffset,
    int totalDiscoveries,
    List<DiscoveryEntry> discoveries,
    QuestInstance activeQuest,
    int historyOffset,
    int totalHistory,
    List<QuestInstance> history) {
  public static final int MAX_PAGE_SIZE = 64;

  public JournalView {
    Objects.requireNonNull(worldId, "worldId");
    Objects.requireNonNull(ownerId, "ownerId");
    discoveries = List.copyOf(discoveries);
    history = List.copyOf(history);
    if (discoveryRevision < 0) {
      throw new IllegalArgumentException("Negative discovery revision");
    }
    // An empty page whose offset equals the total is allowed; this is how JournalViews represents
    // a clamped offset.
    validatePage(discoveryOffset, totalDiscoveries, discoveries.size());
    validatePage(historyOffset, totalHistory, history.size());

    // Keys are checked for uniqueness only within this page.
    HashSet<DiscoveryKey> keys = new HashSet<>();
    for (DiscoveryEntry discovery : discoveries) {
      if (!keys.add(discovery.key())) {
        throw new IllegalArgumentException("Duplicate journal discovery");
      }
    }

    // Quest ids and reward ids are tracked across the active quest and the history together, so
    // neither may repeat anywhere in the view.
    HashSet<UUID> questIds = new HashSet<>();
    HashSet<UUID> rewardIds = new HashSet<>();
    if (activeQuest != null) {
      if (!activeQuest.ownerId().equals(ownerId) || activeQuest.status() == QuestStatus.REWARDED) {
        throw new IllegalArgumentException("Invalid active journal quest");
      }
      questIds.add(activeQuest.id());
      rewardIds.add(activeQuest.rewardId());
    }
    for (QuestInstance quest : history) {
      if (!quest.ownerId().equals(ownerId)
          || quest.status() != QuestStatus.REWARDED
          || !questIds.add(quest.id())
          || !rewardIds.add(quest.rewardId())) {
        throw new IllegalArgumentException("Invalid journal quest history");
      }
    }
  }

  public boolean moreDiscoveries() {
    // The sum is taken in long to avoid int overflow. Offset 64 with 64 entries and total 130
    // gives 128 < 130, so more remains.
    return (long) discoveryOffset + discoveries.size() < totalDiscoveries;
  }

  public boolean moreHistory() {
    return (long) historyOffset + history.size() < totalHistory;
  }

  private static void validatePage(int offset, int total, int count) {
    if (offset < 0
        || total < 0
        || offset > total
        || count > MAX_PAGE_SIZE
        || (long) offset + count > total) {
      throw new IllegalArgumentException("Invalid journal page bounds");
    }
  }
}
