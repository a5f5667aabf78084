// Stand-in for the host API (Brigadier's CommandSyntaxException): a parse or command error with its position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are always off here; Brigadier keeps them unless its static switch disables
        // them.
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the input context. */
    public String getRawMessage() {
        return rawMessage;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /** The input up to the error, e.g. "...it encounter foo<--[HERE]", or null without input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
