/*
 * Keeps per-player labels and notes on discoveries in annotations.json, keyed first by the owner's
 * UUID string and then by "kind/id". get(), page() and knownPersonal() require the server thread.
 * They only return annotations for non-biome discoveries present in the player's exploration
 * snapshot, and a key with no stored record yields an empty annotation. save() checks the expected
 * world and revision, writes into a copied owner map and restores the old map if persisting fails.
 * A stored record whose world, owner or key disagrees with the lookup raises an exception instead
 * of being returned or overwritten.
 */
package dev.drateren.chronicles.annotation;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.exploration.ExplorationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

public final class AnnotationService {
    private static final JsonStore<Map<String, Map<String, DiscoveryAnnotation>>> STORE =
            new JsonStore<>(
                    "annotations.json",
                    new TypeToken<Map<String, Map<String, DiscoveryAnnotation>>>() {}
            );
    /**
     * OK means saved or unchanged. CONFLICT means the revision did not match, and the current
     * value is returned. REJECTED covers a wrong world, an unknown or biome key, or an invalid
     * edit. UNAVAILABLE means persisting failed.
     */
    public enum Status { OK, CONFLICT, REJECTED, UNAVAILABLE }
    public record Result(Status status, DiscoveryAnnotation annotation) {}

    private AnnotationService() {}

    /**
     * The index is the kind's string form, a slash, and the id.
     */
    private static String index(DiscoveryKey key) {
        return key.kind() + "/" + key.id();
    }

    public static Optional<DiscoveryAnnotation> get(ServerPlayer player, DiscoveryKey key) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Annotations require server thread");
        }
        // Biomes and keys missing from the snapshot give an empty Optional, which save() turns
        // into REJECTED.
        if (key.kind() == DiscoveryKind.BIOME || ExplorationService.snapshot(player)
                .entries().stream().noneMatch(e -> e.key().equals(key))) {
            return Optional.empty();
        }
        UUID world = WorldStorageContext.worldId();
        UUID owner = player.getUUID();
        Map<String, DiscoveryAnnotation> records = STORE.get(HashMap::new)
                .getOrDefault(owner.toString(), Map.of());
        // Once a key passes the check above, the Optional is always present, even when nothing is
        // stored for it.
        return Optional.of(value(world, owner, key, records));
    }

    private static DiscoveryAnnotation value(
            UUID world,
            UUID owner,
            DiscoveryKey key,
            Map<String, DiscoveryAnnotation> records
    ) {
        // Records are grouped by owner only, not by world. A record stored under the same owner
        // and index but a different world id therefore throws below, rather than leaking another
        // world's text.
        DiscoveryAnnotation value = records.get(index(key));
        if (value == null) return DiscoveryAnnotation.empty(world, owner, key);
        if (value.worldId().equals(world)
                && value.ownerId().equals(owner)
                && value.key().equals(key)) return value;
        throw new IllegalStateException("Annotation identity mismatch; data preserved");
    }

    public static List<DiscoveryAnnotation> page(
            ServerPlayer player,
            Collection<DiscoveryKey> keys
    ) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Annotations require server thread");
        }
        // The limit of 64 applies before filtering, so duplicates and unknown keys count toward
        // it.
        if (keys.size() > 64) throw new IllegalArgumentException("Annotation page too large");
        Set<DiscoveryKey> known = ExplorationService.snapshot(player).entries().stream()
                .map(e -> e.key())
                .collect(Collectors.toSet());
        // distinct() keeps the first occurrence of each key, so results follow the caller's order
        // without repeats.
        List<DiscoveryKey> query = keys.stream()
                .filter(k -> k.kind() != DiscoveryKind.BIOME && known.contains(k))
                .distinct().toList();
        // When nothing qualifies, the method returns before touching the store.
        if (query.isEmpty()) return List.of();
        UUID world = WorldStorageContext.worldId();
        UUID owner = player.getUUID();
        Map<String, DiscoveryAnnotation> records = STORE.get(HashMap::new)
                .getOrDefault(owner.toString(), Map.of());
        return query.stream().map(key -> value(world, owner, key, records)).toList();
    }

    public static List<DiscoveryAnnotation> knownPersonal(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Annotations require server thread");
        }
        Set<DiscoveryKey> known = ExplorationService.snapshot(player).entries().stream()
                .map(entry -> entry.key())
                .collect(Collectors.toSet());
        UUID world = WorldStorageContext.worldId();
        UUID owner = player.getUUID();
        Map<String, DiscoveryAnnotation> records = STORE.get(HashMap::new)
                .getOrDefault(owner.toString(), Map.of());
        ArrayList<DiscoveryAnnotation> result = new ArrayList<>();
        // A single null or mis-indexed record fails the whole listing instead of being skipped.
        for (Map.Entry<String, DiscoveryAnnotation> entry : records.entrySet()) {
            DiscoveryAnnotation annotation = entry.getValue();
            if (annotation == null) {
                throw new IllegalStateException("Null personal annotation; source preserved");
            }
            if (!entry.getKey().equals(index(annotation.key()))) {
                throw new IllegalStateException("Annotation index mismatch; source preserved");
            }
            if (!known.contains(annotation.key())
                    || annotation.key().kind() == DiscoveryKind.BIOME) continue;
            DiscoveryAnnotation checked = value(world, owner, annotation.key(), records);
            // Only records with a non-blank label or note are listed.
            if (!checked.label().isBlank() || !checked.note().isBlank()) result.add(checked);
        }
        return List.copyOf(result);
    }

    public static Result save(
            ServerPlayer player,
            UUID expectedWorld,
            DiscoveryKey key,
            long expectedRevision,
            String label,
            String note
    ) {
        // A request aimed at another world is rejected before any lookup.
        if (!WorldStorageContext.worldId().equals(expectedWorld)) {
            return new Result(Status.REJECTED, null);
        }
        // get() also enforces the server thread and the known-key rule, so a key the player has
        // not discovered ends here as REJECTED.
        DiscoveryAnnotation previous = get(player, key).orElse(null);
        if (previous == null) return new Result(Status.REJECTED, null);
        // This is an optimistic check: the caller must send the revision it edited. On a mismatch,
        // the current value is returned so the caller can reconcile.
        if (previous.revision() != expectedRevision) {
            return new Result(Status.CONFLICT, previous);
        }
        DiscoveryAnnotation next;
        try {
            next = previous.edit(player.getUUID(), expectedRevision, label, note);
        } catch (IllegalArgumentException | ArithmeticException failure) {
            return new Result(Status.REJECTED, previous);
        }
        // An edit that changes nothing returns OK without writing the file.
        if (next.equals(previous)) return new Result(Status.OK, previous);
        Map<String, Map<String, DiscoveryAnnotation>> all = STORE.get(HashMap::new);
        String owner = player.getUUID().toString();
        Map<String, DiscoveryAnnotation> oldRecords = all.get(owner);
        // The edit goes into a copy, so oldRecords stays intact for the rollback below.
        HashMap<String, DiscoveryAnnotation> records = new HashMap<>(
                oldRecords == null ? Map.of() : oldRecords);
        records.put(index(key), next);
        all.put(owner, records);
        try {
            STORE.saveChecked();
            return new Result(Status.OK, next);
        } catch (IOException | RuntimeException failure) {
            // On failure, the in-memory map goes back to its earlier state. The owner entry is
            // removed if it did not exist before, and the previous annotation is returned.
            if (oldRecords == null) all.remove(owner);
            else all.put(owner, oldRecords);
            return new Result(Status.UNAVAILABLE, previous);
        }
    }
}
