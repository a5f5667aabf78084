// Stand-in for the host API (Brigadier's StringArgumentType): word, quotable string and greedy rest-of-input arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public enum StringType {
        /** One unquoted token: letters, digits and _ - . + */
        SINGLE_WORD,
        /** A quoted string ("a b" or 'a b') or one unquoted token. */
        QUOTABLE_PHRASE,
        /** Everything up to the end of the input. */
        GREEDY_PHRASE
    }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(StringType.QUOTABLE_PHRASE);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(StringType.GREEDY_PHRASE);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() {
        return type;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value = switch (type) {
            case GREEDY_PHRASE -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
            case SINGLE_WORD -> reader.readUnquotedString();
            case QUOTABLE_PHRASE -> reader.readString();
        };
        // Real Brigadier returns an empty word or greedy string without error, but this stub
        // throws "Expected string" for them; only a quotable phrase may be empty here.
        if (value.isEmpty() && type != StringType.QUOTABLE_PHRASE) {
            throw new CommandSyntaxException("Expected string", reader.getString(), start);
        }
        return value;
    }

    @Override
    public String toString() {
        return switch (type) {
            case SINGLE_WORD -> "word()";
            case QUOTABLE_PHRASE -> "string()";
            case GREEDY_PHRASE -> "greedyString()";
        };
    }
}
