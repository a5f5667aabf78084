/*
 * Tracks one first-light state per player in a JSON store keyed by UUID string, with the rules for
 * each step left to FirstLightTransitions. A transition that returns the same instance means
 * nothing changed, and the code tests this with identity comparison. view reads the state and,
 * when there is none, creates an offer at the first explored entry with a known station. It also
 * folds field evidence and completed encounters into an active branch and saves any change.
 * register updates the state from new evidence, confirmed surface explorations and completed
 * encounters. choose, mark and claim are player actions that return result keys. save restores the
 * previous in-memory entry when writing fails.
 */
package dev.drateren.chronicles.firstlight;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.SpiritBubbles;
import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.field.FieldEvidence;
import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.core.field.FirstLightTransitions;
import dev.drateren.chronicles.encounter.EncounterService;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.inventory.InventoryDelivery;
import dev.drateren.chronicles.station.PlaceManifest;
import dev.drateren.chronicles.station.StationService;
import dev.drateren.chronicles.terrain.TerrainMapService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

public final class FirstLightService {
	private static final JsonStore<Map<String, FirstLightState>> STORE =
			new JsonStore<>("first-light.json", new TypeToken<>() {
			});
	private static boolean registered;

	private FirstLightService() {
	}

	/**
	 * Idempotent; it also registers FieldObservationService so new-evidence events reach the
	 * listener below.
	 */
	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		FieldObservationService.register();
		// current is the stored state and view reconciles and saves; a different instance means
		// evidence advanced the thread, so progress is shown. Evidence is already saved when this
		// runs, so view sees the new fact.
		FieldObservationService.onNewKnowledge((player, fact) -> {
			try {
				FirstLightState old = current(player);
				FirstLightState next = view(player);
				if (old != null && next != old) {
					notice(player, next);
				}
			} catch (Exception error) {
				deferred(error);
			}
		});
		ExplorationService.onConfirmed((player, observation, observer) -> {
			try {
				FirstLightState state = view(player);
				if (state == null) {
					return;
				}
				// Only a surface-eligible player's observer position is passed to mark; otherwise
				// the state is left as it is.
				FirstLightState next = surface(player) ? FirstLightTransitions.mark(state, observer,
						System.currentTimeMillis()) : state;
				if (next != state) {
					save(player, state, next);
					notice(player, next);
				}
			} catch (Exception error) {
				deferred(error);
			}
		});
		EncounterService.onCompleted((player, completed) -> {
			try {
				FirstLightState state = current(player);
				if (state == null) {
					return;
				}
				FirstLightState next = FirstLightTransitions.encounter(state, completed.place(),
						completed.id(), completed.finishedAt());
				if (next != state) {
					save(player, state, next);
					notice(player, next);
				}
			} catch (Exception error) {
				deferred(error);
			}
		});
	}

	/**
	 * Reads without reconciling: null when the player has no entry, and it throws for a stored
	 * null or an entry whose owner or world doesn't match.
	 */
	public static FirstLightState current(ServerPlayer player) {
		Map<String, FirstLightState> all = STORE.get(HashMap::new);
		FirstLightState value = all.get(player.getUUID().toString());
		if (value == null) {
			if (all.containsKey(player.getUUID().toString())) {
				throw new IllegalStateException("Null first-light state");
			}
			return null;
		}
		if (value.ownerId().equals(player.getUUID()) &&
				value.worldId().equals(WorldStorageContext.worldId())) {
			return value;
		}
		throw new IllegalStateException("First light identity mismatch");
	}

	public static FirstLightState view(ServerPlayer player) {
		FirstLightState value = current(player);
		if (value != null) {
			if (value.status() == FirstLightState.Status.ACTIVE &&
					value.branch() == FirstLightState.Branch.OBSERVE) {
				FirstLightState reconciled = value;
				// Every stored fact is folded through observe; facts already counted are expected
				// to leave the instance unchanged, so an unchanged result saves nothing.
				for (FieldEvidence fact : FieldObservationService.evidence(player)) {
					reconciled = FirstLightTransitions.observe(reconciled, fact,
							System.currentTimeMillis());
				}
				if (reconciled != value) {
					try {
						save(player, value, reconciled);
					} catch (IOException error) {
						throw new IllegalStateException("First-light observation recovery deferred",
								error);
					}
				}
				return reconciled;
			}
			if (value.status() == FirstLightState.Status.ACTIVE &&
					value.branch() == FirstLightState.Branch.ENCOUNTER) {
				// Recovers an encounter that finished after the branch was accepted, in case the
				// completion event was missed.
				EncounterService.CompletedEncounter completed = EncounterService
						.completionSince(player, value.source(), value.acceptedAt()).orElse(null);
				if (completed != null) {
					FirstLightState reconciled = FirstLightTransitions.encounter(value,
							completed.place(), completed.id(), completed.finishedAt());
					try {
						save(player, value, reconciled);
						value = reconciled;
					} catch (IOException error) {
						throw new IllegalStateException("First-light encounter recovery deferred",
								error);
					}
				}
			}
			return value;
		}
		// Without a state, the first explored entry with a known station gets the offer; the
		// entries after it are not examined.
		for (DiscoveryEntry entry : ExplorationService.snapshot(player).entries()) {
			PlaceManifest station = StationService.knownStation(player, entry.key()).orElse(null);
			if (station == null) {
				continue;
			}
			PlaceManifest.Point anchor = station.anchor();
			// The final flag says whether a battle option is possible: the station has an arena
			// and the encounter gateway is available.
			value = FirstLightTransitions.offer(WorldStorageContext.worldId(), player.getUUID(),
					entry.key(), entry.title(), new DiscoveryPosition(station.dimension(), anchor.x(),
							anchor.y(), anchor.z()), station.arena() != null &&
							EncounterService.gatewayAvailable(player.level().getServer()));
			try {
				// previous is null, so a failed save removes the new entry rather than leaving an
				// unsaved offer in memory.
				save(player, null, value);
			} catch (IOException error) {
				throw new IllegalStateException("First light save unavailable", error);
			}
			// Languages starting with ru get the Russian line; all others get English.
			boolean ru = player.clientInformation().language().startsWith("ru");
			boolean battle = value.alternative() == FirstLightState.Branch.ENCOUNTER;
			SpiritBubbles.speak(player, ru ?
					"Это станция Путевых огней. Можно разведать окрестности или " +
							(battle ? "проверить двор" : "собрать наблюдения о местных обитателях") +
							". Продолжение — в дневнике." :
					"This is a Waylight station. We can survey the surroundings or " +
							(battle ? "test this courtyard" : "record the local wildlife") +
							". The next step is in your journal.");
			return value;
		}
		return null;
	}

	public static String choose(ServerPlayer player, UUID expected,
			FirstLightState.Branch branch) throws IOException {
		FirstLightState state = view(player);
		if (state == null) {
			return "firstlight.need_station";
		}
		// The encounter branch also requires an available gateway and a station that is still
		// known.
		if (branch == FirstLightState.Branch.ENCOUNTER && (
				!EncounterService.gatewayAvailable(player.level().getServer()) ||
				StationService.knownStation(player, state.source()).isEmpty())) {
			return "firstlight.battle_unavailable";
		}
		FirstLightState next = FirstLightTransitions.choose(state, expected, branch,
				System.currentTimeMillis());
		// The same instance means FirstLightTransitions refused the choice, for example because
		// expected doesn't match.
		if (next == state) {
			return "firstlight.rejected";
		}
		save(player, state, next);
		return "firstlight.accepted";
	}

	public static String mark(ServerPlayer player, UUID expected) throws IOException {
		// Uses current, not view, so marking never creates an offer or reconciles evidence.
		FirstLightState state = current(player);
		if (state == null || !state.id().equals(expected)) {
			return "firstlight.rejected";
		}
		if (!surface(player)) {
			return "firstlight.surface";
		}
		BlockPos p = player.blockPosition();
		// The position is the dimension identifier string plus the player's block coordinates.
		FirstLightState next = FirstLightTransitions.mark(state, new DiscoveryPosition(
				player.level().dimension().identifier().toString(), p.getX(), p.getY(), p.getZ()),
				System.currentTimeMillis());
		if (next == state) {
			return "firstlight.mark_invalid";
		}
		save(player, state, next);
		return next.status() == FirstLightState.Status.READY ? "firstlight.ready" : "firstlight.marked";
	}

	public static String claim(ServerPlayer player, UUID expected) {
		FirstLightState state = current(player);
		// Dead or spectating players can't claim.
		if (state == null || !player.isAlive() || player.isSpectator()) {
			return "firstlight.rejected";
		}
		FirstLightState next = FirstLightTransitions.claim(state, expected);
		if (next == state) {
			return "firstlight.rejected";
		}
		// The callback persists the claimed state and returns true on success, false after logging
		// a failed save; the delivery result picks the returned key.
		InventoryDelivery.Result result = InventoryDelivery.deliver(player, List.of(
				new ItemStack(Items.TORCH, 8), new ItemStack(Items.BREAD, 4),
				new ItemStack(Items.PAPER, 4)), () -> {
					try {
						save(player, state, next);
						return true;
					} catch (IOException error) {
						deferred(error);
						return false;
					}
				});
		return switch (result) {
			case DELIVERED -> "firstlight.claimed";
			case FULL -> "inventory_full";
			case SAVE_FAILED -> "unavailable";
		};
	}

	private static boolean surface(ServerPlayer player) {
		// The player must be alive, not spectating, and on the surface as TerrainMapService judges
		// it, and on the ground unless in creative mode.
		return player.isAlive() && !player.isSpectator() && TerrainMapService.isSurface(player) &&
				(player.onGround() || player.isCreative());
	}

	static void save(ServerPlayer player, FirstLightState previous,
			FirstLightState next) throws IOException {
		Map<String, FirstLightState> all = STORE.get(HashMap::new);
		// Put before saveChecked because the store writes its in-memory map; the catch below
		// undoes the put.
		all.put(player.getUUID().toString(), next);
		try {
			STORE.saveChecked();
		} catch (IOException | RuntimeException error) {
			if (previous == null) {
				all.remove(player.getUUID().toString());
			} else {
				all.put(player.getUUID().toString(), previous);
			}
			if (error instanceof IOException io) {
				throw io;
			}
			// A runtime failure is wrapped so callers handle one checked IOException.
			throw new IOException(error);
		}
	}

	private static void notice(ServerPlayer player, FirstLightState state) {
		// Chooses the ready or progress message, and passes progress and required as its
		// arguments.
		player.sendOverlayMessage(Component.translatable(
				"journal.drateren_chronicles." + (state.status() == FirstLightState.Status.READY ?
						"firstlight.ready" : "firstlight.progress"),
				state.progress(), state.required()));
	}

	/**
	 * Logged as a warning, so a failed first-light step doesn't interrupt the caller.
	 */
	private static void deferred(Exception error) {
		LoggerFactory.getLogger("drateren_chronicles.firstlight").warn(
				"First light deferred; ordinary exploration and quests remain saved: {}",
				error.toString());
	}
}
