package dev.drateren.chronicles.ai;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;
import dev.drateren.chronicles.core.quest.QuestTransitions;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Converts the legacy quests.json, one quest per player UUID, into quest-ledger entries. Only
 * reads the legacy file; SpiritQuests decides when to import.
 */
final class LegacyQuestMigration {
    /** A legacy quest as the old mod stored it. */
    private record LegacyQuest(String type, String target, int need, int progress, boolean done, long issuedAt) {
    }

    private LegacyQuestMigration() {
    }

    /** Any bad entry fails the whole import with IOException, so nothing is half imported. */
    static Map<String, SpiritQuests.PlayerQuests> read(Path legacyFile, UUID worldId, List<String> allowedRewards)
            throws IOException {
        String text = Files.readString(legacyFile);
        try {
            Map<String, LegacyQuest> legacy = new Gson().fromJson(text,
                    new TypeToken<Map<String, LegacyQuest>>() {}.getType());
            if (legacy == null) throw new IllegalArgumentException("Empty legacy quest file");
            Map<String, SpiritQuests.PlayerQuests> converted = new HashMap<>();
            for (Map.Entry<String, LegacyQuest> entry : legacy.entrySet()) {
                UUID owner = UUID.fromString(entry.getKey());
                QuestInstance quest = convert(owner, entry.getValue(), worldId, allowedRewards);
                converted.put(owner.toString(), new SpiritQuests.PlayerQuests(quest, List.of()));
            }
            return converted;
        } catch (RuntimeException error) {
            throw new IOException("Invalid legacy quests; source preserved: " + legacyFile, error);
        }
    }

    private static QuestInstance convert(UUID owner, LegacyQuest old, UUID worldId, List<String> allowedRewards) {
        // Ids are derived from the world and the player, so importing the same file again gives the
        // same quest and reward ids.
        UUID id = UUID.nameUUIDFromBytes((worldId + ":legacy-quest:" + owner).getBytes(StandardCharsets.UTF_8));
        // The legacy file names no reward; one is picked from the current policy by the quest id.
        String reward = allowedRewards.get(Math.floorMod(id.hashCode(), allowedRewards.size()));
        QuestDefinition definition = new QuestDefinition(
                "drateren_chronicles:" + old.type() + "/" + old.target().replace(':', '/'),
                1, QuestType.valueOf(old.type().toUpperCase(Locale.ROOT)), old.target(),
                old.need(), new RewardDefinition(reward, 2));
        QuestInstance issued = QuestTransitions.issue(id, owner, definition, old.issuedAt());
        // A done legacy quest is ready to turn in; progress above the need is capped.
        int progress = old.done() ? old.need() : Math.min(old.progress(), old.need());
        QuestStatus status = progress == old.need() ? QuestStatus.READY : QuestStatus.ACTIVE;
        return new QuestInstance(id, owner, definition, progress, old.issuedAt(), status, issued.rewardId());
    }
}
