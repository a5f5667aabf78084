// Stand-in for the host API (Minecraft's Style): colour and format flags of a text component (immutable).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Holds only a colour and five format flags; the game's Style also carries font, click and hover
 * events and insertion text, which equals and hashCode here cannot see.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);

    private final Integer color;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    private final boolean strikethrough;
    private final boolean obfuscated;

    private Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** RGB colour, or null when unset. */
    public Integer getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public boolean isObfuscated() {
        return obfuscated;
    }

    public boolean isEmpty() {
        // Compares by value here, so any style without colour or flags counts as empty; the game's
        // isEmpty checks identity with EMPTY.
        return equals(EMPTY);
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withColor(ChatFormatting formatting) {
        // A null or non-colour format leaves the style unchanged here, whereas the game's version
        // clears the colour.
        return formatting != null && formatting.isColor() ? withColor(formatting.getColor()) : this;
    }

    public Style withBold(boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated);
    }

    /** Applies a colour or a format flag; RESET clears everything. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case RESET -> EMPTY;
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            default -> withColor(formatting.getColor());
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && bold == s.bold && italic == s.italic
                && underlined == s.underlined && strikethrough == s.strikethrough && obfuscated == s.obfuscated;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? "none" : String.format("#%06X", color)) + ", bold=" + bold
                + ", italic=" + italic + ", underlined=" + underlined + ", strikethrough=" + strikethrough
                + ", obfuscated=" + obfuscated + "}";
    }
}
