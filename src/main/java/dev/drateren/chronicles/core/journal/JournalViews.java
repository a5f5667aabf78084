/*
 * Validates a player's discovery snapshot, active quest and rewarded history, sorts both lists
 * newest first, and cuts one page of each at the requested offsets. The result is a JournalView,
 * whose constructor repeats the quest checks. Running them here first reports them with
 * source-specific messages.
 */
package dev.drateren.chronicles.core.journal;

import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Builds paged journal views from a player's discoveries and quest history. */
public final class JournalViews {
  private JournalViews() {}

  public static JournalView create(
      DiscoverySnapshot discoveries,
      UUID expectedOwner,
      QuestInstance activeQuest,
      List<QuestInstance> rewardedHistory,
      int requestedDiscoveryOffset,
      int requestedHistoryOffset,
      int limit) {
    Objects.requireNonNull(discoveries, "snapshot");
    rewardedHistory = List.copyOf(rewardedHistory);
    if (!discoveries.ownerId().equals(expectedOwner)) {
      throw new IllegalArgumentException("Journal belongs to another player");
    }
    // limit must lie in 1..MAX_PAGE_SIZE. Offsets only need to be non-negative, because larger
    // ones are clamped below.
    if (limit < 1 || limit > JournalView.MAX_PAGE_SIZE
        || requestedDiscoveryOffset < 0 || requestedHistoryOffset < 0) {
      throw new IllegalArgumentException("Invalid journal pagination");
    }

    HashSet<UUID> questIds = new HashSet<>();
    HashSet<UUID> rewardIds = new HashSet<>();
    if (activeQuest != null) {
      if (!activeQuest.ownerId().equals(expectedOwner)
          || activeQuest.status() == QuestStatus.REWARDED) {
        throw new IllegalArgumentException("Invalid active quest source");
      }
      questIds.add(activeQuest.id());
      rewardIds.add(activeQuest.rewardId());
    }
    for (QuestInstance quest : rewardedHistory) {
      if (!quest.ownerId().equals(expectedOwner)
          || quest.status() != QuestStatus.REWARDED
          || !questIds.add(quest.id())
          || !rewardIds.add(quest.rewardId())) {
        throw new IllegalArgumentException("Invalid quest history source");
      }
    }

    // Newest observations first; ties are broken by kind and id for a stable order.
    List<DiscoveryEntry> orderedDiscoveries = discoveries.entries().stream()
        .sorted(Comparator.comparingLong(DiscoveryEntry::firstObservedAt).reversed()
            .thenComparing(entry -> entry.key().kind().name())
            .thenComparing(entry -> entry.key().id()))
        .toList();
    // As with discoveries, reversed() applies only to the time comparator, so the tie-breakers
    // stay ascending. History sorts by issuedAt descending, then by the string form of the quest
    // id.
    List<QuestInstance> orderedHistory = rewardedHistory.stream()
        .sorted(Comparator.comparingLong(QuestInstance::issuedAt).reversed()
            .thenComparing(quest -> quest.id().toString()))
        .toList();

    // Offsets past the end are clamped, yielding an empty page.
    int discoveryStart = Math.min(requestedDiscoveryOffset, orderedDiscoveries.size());
    // Example: 10 history entries and offset 15 give historyStart 10, an empty page and
    // totalHistory 10.
    int historyStart = Math.min(requestedHistoryOffset, orderedHistory.size());
    return new JournalView(
        discoveries.worldId(),
        discoveries.ownerId(),
        discoveries.revision(),
        discoveryStart,
        orderedDiscoveries.size(),
        page(orderedDiscoveries, discoveryStart, limit),
        activeQuest,
        historyStart,
        orderedHistory.size(),
        page(orderedHistory, historyStart, limit));
  }

  private static <T> List<T> page(List<T> source, int offset, int limit) {
    // end never passes the size. With 10 items, offset 8 and limit 5, end is 8 + min(5, 2) = 10,
    // giving two items. The subList view is then copied by JournalView's List.copyOf.
    int end = offset + Math.min(limit, source.size() - offset);
    return source.subList(offset, end);
  }
}
