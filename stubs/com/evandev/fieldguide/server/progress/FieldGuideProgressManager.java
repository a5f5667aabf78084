// Stand-in for the fieldguide mod (com.evandev.fieldguide): per-player scans and unlocked entries, in memory.
package com.evandev.fieldguide.server.progress;

import com.evandev.fieldguide.server.ServerFieldGuideManager;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class FieldGuideProgressManager {
    /** A scan counts as recent for this many server ticks (5 s). */
    public static final int RECENT_SCAN_TICKS = 100;
    private static final FieldGuideProgressManager INSTANCE = new FieldGuideProgressManager();

    private final Map<UUID, PlayerFieldGuideProgress> progress = new HashMap<>();
    /** Player -> entity id -> server tick of the scan. */
    private final Map<UUID, Map<Integer, Integer>> scans = new HashMap<>();

    private FieldGuideProgressManager() {
    }

    public static FieldGuideProgressManager getInstance() {
        return INSTANCE;
    }

    public PlayerFieldGuideProgress getProgress(ServerPlayer player) {
        return progress.computeIfAbsent(player.getUUID(), ignored -> new PlayerFieldGuideProgress());
    }

    /** True when the player scanned the entity with this id within RECENT_SCAN_TICKS. */
    public boolean wasRecentlyScanned(ServerPlayer player, int entityId) {
        Integer at = scans.getOrDefault(player.getUUID(), Map.of()).get(entityId);
        return at != null && tick(player) - at <= RECENT_SCAN_TICKS;
    }

    /** Host: the player scans a creature of this type with the guide; its entry is unlocked. */
    public void scan(ServerPlayer player, Identifier entityTypeId) {
        Identifier entry = ServerFieldGuideManager.getInstance().findCanonicalEntryId(entityTypeId);
        if (entry != null) getProgress(player).unlock(entry);
    }

    /** Host: the player scans this entity; it counts as recently scanned and its type's entry is unlocked. */
    public void scan(ServerPlayer player, Entity entity) {
        scans.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>()).put(entity.getId(), tick(player));
        scan(player, BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /** Host: forgets every player's scans and entries. */
    public void reset() {
        progress.clear();
        scans.clear();
    }

    private static int tick(ServerPlayer player) {
        return player.level().getServer().getTickCount();
    }
}
