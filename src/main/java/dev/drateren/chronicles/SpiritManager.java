/*
 * Connection, entity-load and tick events work together so that ACTIVE points at one live spirit
 * per player in that player's current level. Joining players wait in JOINING and are set up at the
 * end of a tick, where they get a spirit, a greeting and a rumor. Every 40 ticks all online
 * players are rechecked. Each change to ACTIVE is mirrored into SpiritBubbles, so bubbles target
 * the right entity id.
 */
package dev.drateren.chronicles;

import dev.drateren.chronicles.ai.SpiritPersonas;
import dev.drateren.chronicles.ai.SpiritPrefs;
import dev.drateren.chronicles.ai.SpiritRumors;
import dev.drateren.chronicles.compat.LegacyCompatibility;
import dev.drateren.chronicles.entity.SpiritEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/** Держит по одному духу рядом с каждым игроком в сети, если тот не скрыл его. */
public final class SpiritManager {
    /**
     * Owner UUID to the tracked spirit; an entry can go stale (removed, or in another level) until
     * ensureSpirit or an unload replaces it.
     */
    private static final Map<UUID, SpiritEntity> ACTIVE = new HashMap<>();
    /**
     * Players who have joined but are not set up yet; a player stays queued until the player list
     * can resolve their UUID.
     */
    private static final Set<UUID> JOINING = new HashSet<>();

    private SpiritManager() {}

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                JOINING.add(handler.getPlayer().getUUID()));

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            JOINING.remove(handler.getPlayer().getUUID());
            // The spirits are removed in a task on the server after the disconnect, and they are
            // found by scoreboard name, not by UUID.
            server.execute(() -> discardSpirits(handler.getPlayer().getScoreboardName(), server));
        });

        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (!(entity instanceof SpiritEntity spirit)) return;
            UUID ownerId = spirit.getOwnerUuid();
            ServerPlayer player = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
            // A spirit loaded from saved chunks survives only if its owner is online, not hidden,
            // and in the same level; any other spirit is removed on load.
            if (player == null || player.level() != level || SpiritPrefs.isHidden(ownerId)) {
                spirit.discard();
                return;
            }
            SpiritEntity previous = ACTIVE.get(ownerId);
            // A second spirit is rejected while the tracked one is alive, which keeps one spirit
            // per owner.
            if (previous != null && previous != spirit && !previous.isRemoved()) {
                spirit.discard();
                return;
            }
            track(player, spirit);
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (!(entity instanceof SpiritEntity spirit)) return;
            UUID ownerId = spirit.getOwnerUuid();
            // The two-argument remove clears the entry only if it still maps to this spirit, so
            // unloading a stale duplicate leaves the current mapping in place.
            if (ownerId != null && ACTIVE.remove(ownerId, spirit)) {
                SpiritBubbles.spiritId(ownerId, null);
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The loop iterates over a copy because it removes entries; players missing from the
            // player list stay queued.
            for (UUID uuid : List.copyOf(JOINING)) {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                if (player == null) continue;
                JOINING.remove(uuid);
                ensureSpirit(player);
                // Hidden players still produce the rumor, but they get no greeting.
                if (!SpiritPrefs.isHidden(uuid)) SpiritBubbles.speak(player, SpiritPersonas.of(uuid).joinLine());
                SpiritRumors.add("Слух: " + player.getScoreboardName() + " вернулся в мир.");
            }
            // Every 40 ticks all players are rechecked, which brings back spirits that were
            // removed, unloaded or left in another level.
            if (server.getTickCount() % 40 != 0) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) ensureSpirit(player);
        });
        // Static maps outlive a stopped server, so they are reset here to keep stale entities out
        // of a later start.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ACTIVE.clear();
            JOINING.clear();
            SpiritBubbles.clear();
        });
    }

    public static List<SpiritEntity> findSpirits(String ownerName, MinecraftServer server) {
        List<SpiritEntity> found = new ArrayList<>();
        // A box reaching ten million blocks from the origin on each axis, so the search covers the
        // whole of every level.
        AABB everywhere = new AABB(-10_000_000, -10_000_000, -10_000_000, 10_000_000, 10_000_000, 10_000_000);
        for (ServerLevel level : server.getAllLevels()) {
            for (EntityType<SpiritEntity> type : LegacyCompatibility.spiritTypes()) {
                // Matches are found by stored owner name across each type from
                // LegacyCompatibility.spiritTypes().
                found.addAll(level.getEntities(type, everywhere, s -> ownerName.equals(s.ownerName())));
            }
        }
        return found;
    }

    public static void ensureSpirit(ServerPlayer player) {
        if (SpiritPrefs.isHidden(player.getUUID())) return;
        MinecraftServer server = player.level().getServer();
        SpiritEntity spirit = ACTIVE.get(player.getUUID());
        // Fast path: the tracked spirit is alive and in the player's level, so there is nothing to
        // do.
        if (spirit != null && !spirit.isRemoved() && spirit.level() == player.level()) return;
        if (spirit != null) spirit.discard();

        spirit = null;
        // Adopts the first existing spirit in the player's level and discards every other one,
        // including spirits in other levels.
        for (SpiritEntity candidate : findSpirits(player.getScoreboardName(), server)) {
            if (candidate.level() != player.level() || spirit != null) {
                candidate.discard();
                continue;
            }
            spirit = candidate;
            track(player, spirit);
        }
        if (spirit != null && !spirit.isRemoved() && spirit.level() == player.level()) return;

        if (!(player.level() instanceof ServerLevel level)) return;
        spirit = DraterenChronicles.SPIRIT.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (spirit == null) return;
        spirit.setOwner(player);
        // Places the spirit ORBIT_RADIUS along +X from the player, 1.6 blocks above the player's
        // position.
        spirit.setPos(player.getX() + SpiritEntity.ORBIT_RADIUS, player.getY() + 1.6, player.getZ());
        // If the level refuses the entity it is not tracked, and the next 40-tick check tries
        // again.
        if (!level.addFreshEntity(spirit)) return;
        track(player, spirit);
        DraterenChronicles.LOGGER.info("[Drateren: Chronicles] spirit spawned for {}", player.getScoreboardName());
    }

    private static void track(ServerPlayer player, SpiritEntity spirit) {
        // Owner and persona color are reapplied on every call, which lets refreshAppearance push a
        // changed persona onto the live entity.
        spirit.setOwner(player);
        spirit.setSpiritColor(SpiritPersonas.of(player.getUUID()).color());
        ACTIVE.put(player.getUUID(), spirit);
        SpiritBubbles.spiritId(player.getUUID(), spirit.getId());
    }

    public static void refreshAppearance(ServerPlayer player) {
        SpiritEntity spirit = ACTIVE.get(player.getUUID());
        if (spirit != null) track(player, spirit);
    }

    /**
     * Returns how many spirits were discarded across all levels; the maps are cleared only where
     * they still point at the spirit being removed.
     */
    public static int discardSpirits(String ownerName, MinecraftServer server) {
        int removed = 0;
        for (SpiritEntity spirit : findSpirits(ownerName, server)) {
            UUID ownerId = spirit.getOwnerUuid();
            if (ownerId != null) {
                SpiritBubbles.spiritId(ownerId, null);
                ACTIVE.remove(ownerId, spirit);
            }
            spirit.discard();
            removed++;
        }
        if (removed > 0) DraterenChronicles.LOGGER.info("[Drateren: Chronicles] discarded {} spirit(s) of {}", removed, ownerName);
        return removed;
    }
}
