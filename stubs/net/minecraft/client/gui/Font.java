// Stand-in for the host API (Minecraft's Font): fixed metrics (6 px per character, 9 px lines) and real word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character in pixels. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** One wrapped line of plain text; usable both as FormattedText and as FormattedCharSequence. */
    public record Line(String text) implements FormattedText, FormattedCharSequence {
        public Line {
            text = text == null ? "" : text;
        }

        @Override
        public String getString() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** The plain text of a sequence made by this font ("" for anything else). */
    public static String plain(FormattedCharSequence sequence) {
        // Sequences not made by this stub read as empty, so width() gives 0 for them; Minecraft's
        // Font measures any sequence.
        return sequence instanceof Line line ? line.text() : "";
    }

    public int width(String text) {
        // Each "§" code counts 12 px here; Minecraft's Font skips formatting codes when measuring.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Longest prefix of text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) return "";
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) out.add(new Line(line));
        return out;
    }

    public List<FormattedText> splitIgnoringLanguage(FormattedText text, int maxWidth) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text == null ? "" : text.getString(), maxWidth)) out.add(new Line(line));
        return out;
    }

    /**
     * Greedy word wrap: breaks at newlines, then between words; a word longer than the width is cut
     * by characters. Empty text gives no lines.
     */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int lineLength = 0;
            for (String word : paragraph.split(" ", -1)) {
                int length = word.codePointCount(0, word.length());
                if (lineLength > 0 && lineLength + 1 + length <= perLine) {
                    line.append(' ').append(word);
                    lineLength += 1 + length;
                    continue;
                }
                if (lineLength > 0 || line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                    lineLength = 0;
                }
                // A word wider than a whole line is cut into pieces.
                while (length > perLine) {
                    int end = word.offsetByCodePoints(0, perLine);
                    lines.add(word.substring(0, end));
                    word = word.substring(end);
                    length -= perLine;
                }
                line.append(word);
                lineLength = length;
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
