/*
 * Holds one player's private label and note for a discovery key in one world, with a revision
 * counter for optimistic edits. Edits never mutate; they return either this instance or a new one.
 */
package dev.drateren.chronicles.core.annotation;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.util.Objects;
import java.util.UUID;

public record DiscoveryAnnotation(
        UUID worldId,
        UUID ownerId,
        DiscoveryKey key,
        String label,
        String note,
        long revision
) {
    public DiscoveryAnnotation {
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(key);
        // Text is stripped before the length checks, so surrounding whitespace does not count
        // toward the 48 and 280 character limits and is not kept.
        label = Objects.requireNonNull(label).strip();
        note = Objects.requireNonNull(note).strip();
        // Biome keys cannot be annotated; the note may contain line feeds, but the label may
        // contain no control characters at all.
        if (key.kind() == DiscoveryKind.BIOME || revision < 0 || label.length() > 48 || note.length() > 280
                || label.codePoints().anyMatch(Character::isISOControl)
                || note.codePoints().anyMatch(c -> Character.isISOControl(c) && c != '\n')) {
            throw new IllegalArgumentException("Invalid personal annotation");
        }
    }

    public static DiscoveryAnnotation empty(UUID world, UUID owner, DiscoveryKey key) {
        return new DiscoveryAnnotation(world, owner, key, "", "", 0);
    }

    /** Applies only a full expected-revision replacement for the owner. Foreign players have no edit path. */
    public DiscoveryAnnotation edit(UUID actor, long expectedRevision, String label, String note) {
        if (!ownerId.equals(actor)) {
            throw new IllegalArgumentException("Foreign annotation owner");
        }
        if (revision != expectedRevision) {
            throw new IllegalStateException("Stale annotation revision");
        }
        // Building a candidate at the current revision normalizes and validates the new text
        // before the comparison, so a label of " Cave " against a stored "Cave" returns this with
        // the revision unchanged.
        DiscoveryAnnotation candidate = new DiscoveryAnnotation(worldId, ownerId, key, label, note, revision);
        if (this.label.equals(candidate.label) && this.note.equals(candidate.note)) {
            return this;
        }
        return new DiscoveryAnnotation(
                worldId,
                ownerId,
                key,
                candidate.label,
                candidate.note,
                Math.addExact(revision, 1)
        );
    }
}
