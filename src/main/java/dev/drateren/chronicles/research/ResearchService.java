/*
 * Tracks each player's progress through the research series, records rewards earned from
 * discoveries and delivers them. Per-player ResearchSnapshot values live in a JSON store keyed by
 * the player's UUID text. Both discovery changes reported by ExplorationService and every view run
 * evaluate, which folds each definition in SERIES through ResearchTransitions and saves only when
 * the snapshot changed. claim checks one grant, acknowledges it through ResearchTransitions and
 * limits the item to a fixed allowlist. It then lets InventoryDelivery give the stack and run the
 * save.
 */
package dev.drateren.chronicles.research;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import dev.drateren.chronicles.core.research.ResearchDefinition;
import dev.drateren.chronicles.core.research.ResearchProgress;
import dev.drateren.chronicles.core.research.ResearchSnapshot;
import dev.drateren.chronicles.core.research.ResearchTransitions;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.inventory.InventoryDelivery;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Durable server state and reward side effects for the research series. */
public final class ResearchService {
	/**
	 * Definitions are evaluated in list order, and each reward item here must also appear in
	 * ALLOWED_REWARDS, or claim rejects it.
	 */
	public static final List<ResearchDefinition> SERIES = List.of(
			new ResearchDefinition(
					"drateren_chronicles:field_notes", 1,
					"journal.drateren_chronicles.research.field_notes", DiscoveryKind.CREATURE, 3,
					new RewardDefinition("minecraft:paper", 8)),
			new ResearchDefinition(
					"drateren_chronicles:waypoints", 1,
					"journal.drateren_chronicles.research.waypoints", DiscoveryKind.PLACE, 2,
					new RewardDefinition("minecraft:torch", 12)));
	/**
	 * A claim for any item outside this set is rejected, even if a definition names it.
	 */
	private static final Set<String> ALLOWED_REWARDS = Set.of("minecraft:paper", "minecraft:torch");

	private static final JsonStore<Map<String, ResearchSnapshot>> STORE = new JsonStore<>(
			"research.json", new TypeToken<Map<String, ResearchSnapshot>>() {});
	/**
	 * Guards register so that the discovery listener is added only once.
	 */
	private static boolean registered;

	public record View(ResearchSnapshot snapshot, List<ResearchProgress> progress) {
		public View {
			progress = List.copyOf(progress);
		}
	}

	public enum ClaimResult {
		CLAIMED,
		FULL,
		SAVE_FAILED,
		REJECTED
	}

	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		// Failures in evaluate are logged and dropped, so a research error does not break the
		// discovery update; the stored entry is left as it was, and a later evaluate recomputes
		// from it.
		ExplorationService.onChanged((player, facts) -> {
			try {
				evaluate(player, facts);
			} catch (RuntimeException deferred) {
				DraterenChronicles.LOGGER.warn(
						"Research milestone deferred; existing data preserved: {}", deferred.toString());
			}
		});
	}

	/**
	 * view also writes: it runs evaluate first, which may save newly earned entries, and then
	 * computes progress for every definition against the same discovery facts.
	 */
	public static View view(ServerPlayer player) {
		var facts = ExplorationService.snapshot(player);
		var current = evaluate(player, facts);
		return new View(current, SERIES.stream()
				.map(definition -> ResearchTransitions.progress(current, facts, definition)).toList());
	}

	private static ResearchSnapshot state(ServerPlayer player) {
		var all = STORE.get(HashMap::new);
		ResearchSnapshot value = all.get(player.getUUID().toString());
		// With no key the player has no research yet, so an empty snapshot for the current world
		// and player is returned without being stored.
		if (value == null) {
			if (all.containsKey(player.getUUID().toString())) {
				throw new IllegalStateException("Null research state");
			}
			return ResearchTransitions.empty(WorldStorageContext.worldId(), player.getUUID());
		}
		// A stored snapshot must match both the current world id and the player; on a mismatch
		// this throws instead of reusing the snapshot.
		if (!value.worldId().equals(WorldStorageContext.worldId()) || !value.ownerId().equals(player.getUUID())) {
			throw new IllegalStateException("Research belongs to another world/player");
		}
		return value;
	}

	private static ResearchSnapshot evaluate(ServerPlayer player, DiscoverySnapshot facts) {
		var old = state(player);
		var updated = old;
		for (ResearchDefinition definition : SERIES) {
			// Each step feeds the previous result forward, so a later definition sees the changes
			// made by an earlier one.
			updated = ResearchTransitions.evaluate(updated, player.getUUID(), facts, definition).snapshot();
		}
		// An unchanged state skips the write; a failed write throws, so callers never receive an
		// unsaved snapshot as current.
		if (!updated.equals(old) && !save(player.getUUID(), old, updated)) {
			throw new IllegalStateException("Could not save research entitlement");
		}
		return updated;
	}

	public static ClaimResult claim(ServerPlayer player, UUID expectedRewardId) {
		if (!player.isAlive() || player.isSpectator()) {
			return ClaimResult.REJECTED;
		}
		// Going through view means the claim sees any grant that evaluate has just added.
		var old = view(player).snapshot();
		var grant = old.grants().stream()
				.filter(value -> value.id().equals(expectedRewardId))
				.findFirst().orElse(null);
		// Unknown ids and already-claimed grants are rejected before any transition runs.
		if (grant == null || grant.claimed()) {
			return ClaimResult.REJECTED;
		}

		var change = ResearchTransitions.acknowledgeReward(old, player.getUUID(), expectedRewardId);
		if (change.outcome() != ResearchTransitions.Outcome.CLAIMED) {
			return ClaimResult.REJECTED;
		}
		RewardDefinition reward = grant.definition().reward();
		if (!ALLOWED_REWARDS.contains(reward.itemId()) || reward.count() > 64) {
			return ClaimResult.REJECTED; // Never grant an arbitrary item ID or impossible quantity.
		}
		// The registry lookup is empty for an id with no registered item, and that case is
		// rejected.
		Optional<Holder.Reference<Item>> item =
				BuiltInRegistries.ITEM.get(Identifier.parse(reward.itemId()));
		if (item.isEmpty()) {
			return ClaimResult.REJECTED;
		}
		// The acknowledged snapshot is saved through the InventoryDelivery callback, and its three
		// results map one-to-one onto ClaimResult.
		return switch (InventoryDelivery.deliver(player, List.of(new ItemStack(item.get().value(), reward.count())),
				() -> save(player.getUUID(), old, change.snapshot()))) {
			case DELIVERED -> ClaimResult.CLAIMED;
			case FULL -> ClaimResult.FULL;
			case SAVE_FAILED -> ClaimResult.SAVE_FAILED;
		};
	}

	private static boolean save(UUID owner, ResearchSnapshot old, ResearchSnapshot updated) {
		var all = STORE.get(HashMap::new);
		// Whether the key existed decides the rollback: the old snapshot is restored, or the entry
		// is removed so that state again yields an empty snapshot.
		boolean existed = all.containsKey(owner.toString());
		all.put(owner.toString(), updated);
		try {
			STORE.saveChecked();
			return true;
		} catch (IOException | RuntimeException error) {
			if (existed) {
				all.put(owner.toString(), old);
			} else {
				all.remove(owner.toString());
			}
			DraterenChronicles.LOGGER.warn("Research save failed; action rolled back: {}", error.toString());
			return false;
		}
	}

	private ResearchService() {
	}
}
