/*
 * Validation helpers for story data. identifier() returns a boolean, while choiceId() and text()
 * throw on bad input and otherwise return the value unchanged, so callers can assign through them.
 */
package dev.drateren.chronicles.core.story;

import java.util.Objects;
import java.util.regex.Pattern;

final class StoryValues {
    private static final Pattern IDENTIFIER = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * A short lowercase ASCII slug, as the story prompt asks for.
     */
    private static final Pattern CHOICE_ID = Pattern.compile("[a-z0-9_-]{1,32}");

    private StoryValues() {
    }

    static boolean identifier(String value) {
        // Accepts a lowercase ASCII namespace:path pair of at most 192 characters; null gives
        // false rather than an exception.
        return value != null && value.length() <= 192 && IDENTIFIER.matcher(value).matches();
    }

    static String choiceId(String value) {
        Objects.requireNonNull(value, "choice id");
        if (!CHOICE_ID.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid choice id");
        }
        return value;
    }

    static String text(String value, String name, int maximum, boolean blankAllowed) {
        Objects.requireNonNull(value, name);
        // Length is counted in UTF-16 chars, so a character outside the Basic Multilingual Plane
        // counts as two.
        if ((!blankAllowed && value.isBlank()) || value.length() > maximum) {
            throw new IllegalArgumentException("Invalid " + name + " length");
        }
        // Newlines are the only control characters story text keeps.
        if (value.codePoints().anyMatch(cp -> Character.isISOControl(cp) && cp != '\n')) {
            throw new IllegalArgumentException("Control character in " + name);
        }
        return value;
    }
}
