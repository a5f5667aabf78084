// Stand-in for the host API (Minecraft's FormattedText): a piece of text whose plain string can be read.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
