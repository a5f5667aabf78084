// Stand-in for the host API (Minecraft's Component): a text tree (contents + style + siblings) with translation.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: own contents (translated) followed by every sibling; styles are ignored. */
    @Override
    default String getString() {
        StringBuilder builder = new StringBuilder(getContents().getText());
        for (Component sibling : getSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    /** Same contents and style, no siblings. */
    default MutableComponent plainCopy() {
        return new MutableComponent(getContents(), List.of(), getStyle());
    }

    /** Same contents, style and siblings (the siblings themselves are shared). */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), getSiblings(), getStyle());
    }

    static MutableComponent empty() {
        return new MutableComponent(ComponentContents.EMPTY, List.of(), Style.EMPTY);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(text), List.of(), Style.EMPTY);
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new ComponentContents.Translatable(key, null, new Object[0]), List.of(), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, null, args), List.of(), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new ComponentContents.Translatable(key, fallback, new Object[0]), List.of(), Style.EMPTY);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new ComponentContents.Translatable(key, fallback, args), List.of(), Style.EMPTY);
    }
}
