/*
 * Keeps a per-player history of field evidence in a JSON store keyed by the player's UUID string,
 * capped at 512 entries with no two sharing an identity. Once register has run, each confirmed
 * exploration is passed to record, which turns the observation into evidence and skips it when it
 * adds no knowledge. Otherwise record appends it, trims the oldest entries and persists the list.
 * Only after that save succeeds does it notify the new-knowledge listeners and show a new-region
 * overlay. Reads re-check the cap and uniqueness on every call, and saveEvidence puts back the
 * previous in-memory entry when writing fails.
 */
package dev.drateren.chronicles.firstlight;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.core.discovery.Observation;
import dev.drateren.chronicles.core.field.FieldEvidence;
import dev.drateren.chronicles.exploration.ExplorationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class FieldObservationService {
	/**
	 * Lists are kept oldest first: record appends at the end and trims from the front.
	 */
	private static final JsonStore<Map<String, List<FieldEvidence>>> STORE =
			new JsonStore<>("field-observations.json", new TypeToken<>() {
			});
	/**
	 * Guards register so the exploration listener is subscribed only once, however often register
	 * is called.
	 */
	private static boolean registered;
	/**
	 * Listeners run in registration order, only after the new evidence is already saved.
	 */
	private static final List<BiConsumer<ServerPlayer, FieldEvidence>> NEW_KNOWLEDGE = new ArrayList<>();

	public static void onNewKnowledge(BiConsumer<ServerPlayer, FieldEvidence> listener) {
		NEW_KNOWLEDGE.add(Objects.requireNonNull(listener));
	}

	private FieldObservationService() {
	}

	public static void register() {
		if (registered) {
			return;
		}
		registered = true;
		ExplorationService.onConfirmed((player, observation, observer) -> record(player, observation));
	}

	/**
	 * Invalid stored history is reported as 0 here instead of throwing, unlike evidence.
	 */
	public static int count(ServerPlayer player) {
		try {
			return entries(player).size();
		} catch (RuntimeException error) {
			return 0;
		}
	}

	/**
	 * Returns an immutable copy, so callers can't alter the stored list; throws
	 * IllegalStateException when the stored history is invalid.
	 */
	public static List<FieldEvidence> evidence(ServerPlayer player) {
		return List.copyOf(entries(player));
	}

	/**
	 * Returns the live stored list, not a copy; record copies it into a new ArrayList before
	 * changing anything.
	 */
	private static List<FieldEvidence> entries(ServerPlayer player) {
		List<FieldEvidence> value = STORE.get(HashMap::new).get(player.getUUID().toString());
		if (value == null) {
			return List.of();
		}
		// For example, three entries where two share an identity give a distinct count of 2, which
		// is not 3, so the history is rejected.
		if (value.size() > 512 || value.stream().map(FieldEvidence::identity).distinct().count() != value.size()) {
			throw new IllegalStateException("Invalid field evidence");
		}
		return value;
	}

	static void record(ServerPlayer player, Observation observation) {
		try {
			List<FieldEvidence> previous = entries(player);
			FieldEvidence evidence = FieldEvidence.of(observation);
			// When addsKnowledge says the evidence brings nothing new, nothing is stored, no
			// listener runs and no overlay is shown.
			if (!FieldEvidence.addsKnowledge(previous, evidence)) {
				return;
			}
			ArrayList<FieldEvidence> next = new ArrayList<>(previous);
			next.add(evidence);
			// With 512 entries already stored, the append makes 513 and one removeFirst drops the
			// oldest, leaving 512.
			while (next.size() > 512) {
				next.removeFirst();
			}
			// A save failure throws to the outer catch, so listeners and the overlay only ever see
			// evidence that was persisted.
			saveEvidence(player, next);
			for (BiConsumer<ServerPlayer, FieldEvidence> listener : NEW_KNOWLEDGE) {
				// Each listener has its own catch, so one failing listener doesn't stop the rest
				// or the overlay.
				try {
					listener.accept(player, evidence);
				} catch (RuntimeException error) {
					LoggerFactory.getLogger("drateren_chronicles.field").warn(
							"Knowledge listener deferred after persistence: {}", error.toString());
				}
			}
			// Checks against the history as it was before this append: the overlay appears only
			// when no earlier evidence had this key.
			if (previous.stream().noneMatch(value -> value.key().equals(evidence.key()))) {
				player.sendOverlayMessage(Component.translatable(
						"journal.drateren_chronicles.observation.new_region"));
			}
		} catch (Exception error) {
			LoggerFactory.getLogger("drateren_chronicles.field").warn(
					"Field evidence deferred; discovery remains saved: {}", error.toString());
		}
	}

	static void saveEvidence(ServerPlayer player, List<FieldEvidence> values) throws IOException {
		List<FieldEvidence> next = List.copyOf(values);
		if (next.size() > 512 || next.stream().map(FieldEvidence::identity).distinct().count() != next.size()) {
			throw new IllegalArgumentException("Invalid field history replacement");
		}
		Map<String, List<FieldEvidence>> all = STORE.get(HashMap::new);
		// The replaced list is kept so a failed write can restore the map exactly as it was.
		List<FieldEvidence> old = all.put(player.getUUID().toString(), next);
		try {
			STORE.saveChecked();
		} catch (IOException | RuntimeException failure) {
			if (old == null) {
				all.remove(player.getUUID().toString());
			} else {
				all.put(player.getUUID().toString(), old);
			}
			// Rethrown after the rollback, so the in-memory map and the caller both see the
			// failure.
			throw failure;
		}
	}
}
