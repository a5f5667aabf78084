/*
 * Holds a fixed catalogue of at most 128 entries with unique ids and returns up to three entries
 * whose aliases match a free-text query. The query and each alias go through the same
 * normalization, so matching works on lowercase words of letters and digits separated by single
 * spaces. Each matching alias adds to an entry's score, and results are ordered by score with ties
 * broken by id. Construction validates everything, so lookups never see a malformed entry.
 */
package dev.drateren.chronicles.core.knowledge;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/** Curated, lexically bounded lookup. */
public final class KnowledgeIndex {
    /**
     * The compact constructor copies aliases and recipes into unmodifiable lists, which rejects
     * null lists and null elements. It then requires an id of lowercase letters and underscores,
     * facts of at most 1600 characters, at least one alias, and at most three recipes, each of
     * lowercase letters, digits, underscores and slashes.
     */
    public record Entry(String id, List<String> aliases, String facts, List<String> recipes) {
        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(facts);
            aliases = List.copyOf(aliases);
            recipes = List.copyOf(recipes);
            if (!id.matches("[a-z_]+") || facts.length() > 1600 || aliases.isEmpty()
                    || recipes.size() > 3
                    || recipes.stream().anyMatch(r -> !r.matches("[a-z0-9_/]+"))) {
                throw new IllegalArgumentException("Invalid knowledge entry");
            }
        }
    }

    private final List<Entry> entries;

    /**
     * Rejects a catalogue of more than 128 entries or one where two entries share an id.
     */
    public KnowledgeIndex(List<Entry> entries) {
        this.entries = List.copyOf(entries);
        if (this.entries.size() > 128
                || this.entries.stream().map(Entry::id).distinct().count()
                        != this.entries.size()) {
            throw new IllegalArgumentException("Invalid knowledge catalogue");
        }
    }

    public List<Entry> find(String query) {
        // A null query counts as empty, and only the first 500 characters are normalized, so a
        // query of only punctuation or spaces returns an empty list.
        var probe = normalize(query == null ? "" : query.substring(0, Math.min(query.length(), 500)));
        if (probe.isBlank()) return List.of();
        return entries.stream()
                .filter(entry -> score(entry, probe) > 0)
                .sorted(Comparator.comparingInt((Entry entry) -> score(entry, probe))
                        .reversed().thenComparing(Entry::id))
                .limit(3).toList();
    }

    private static int score(Entry entry, String probe) {
        int score = 0;
        for (String rawAlias : entry.aliases()) {
            // A trailing asterisk marks a prefix alias, and a prefix shorter than four characters
            // after normalization is skipped entirely.
            boolean prefix = rawAlias.endsWith("*");
            String token = normalize(prefix ? rawAlias.substring(0, rawAlias.length() - 1) : rawAlias);
            if (!token.isBlank() && (!prefix || token.length() >= 4)) {
                // The token must start at a word boundary and end at a space or the end of the
                // probe; a prefix alias may run on through further letters or digits. For example,
                // alias "iron*" matches "ironwood axe" and adds 1 + 4 = 5, so longer aliases weigh
                // more.
                Pattern pattern = Pattern.compile("(?:^| )" + Pattern.quote(token)
                        + (prefix ? "[\\p{L}\\p{N}]*" : "") + "(?: |$)");
                if (pattern.matcher(probe).find()) score += 1 + token.length();
            }
        }
        return score;
    }

    /**
     * Lowercases with the root locale, folds 'ё' to 'е', turns each run of non-letters and
     * non-digits into one space and strips the ends, so "Iron-Ingot!" becomes "iron ingot".
     */
    private static String normalize(String raw) {
        return raw.toLowerCase(Locale.ROOT).replace('ё', 'е')
                .replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
    }
}
