// Stand-in for the host API (Minecraft's MutableComponent): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * Holds only contents, siblings and a colour-and-flags style; the game's component also keeps a
 * cached visual order and other style parts.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = Objects.requireNonNull(contents, "contents");
        this.siblings = new ArrayList<>(siblings);
        this.style = Objects.requireNonNull(style, "style");
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, List.of(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    /** The live list of appended components. */
    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = Objects.requireNonNull(style, "style");
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        return setStyle(style.applyFormat(formatting));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style result = style;
        for (ChatFormatting formatting : formats) {
            result = result.applyFormat(formatting);
        }
        return setStyle(result);
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    /** The plain text, as getString(). */
    @Override
    public String toString() {
        // Gives the plain text here, whereas the game's toString prints the contents, siblings and
        // style as a debug structure.
        return getString();
    }
}
