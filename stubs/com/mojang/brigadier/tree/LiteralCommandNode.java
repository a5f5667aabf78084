// Stand-in for the host API (Brigadier's LiteralCommandNode): matches one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        String remaining = reader.getRemaining();
        if (remaining.startsWith(literal)
                && (remaining.length() == literal.length() || remaining.charAt(literal.length()) == ' ')) {
            // On a match only the cursor moves past the literal; real Brigadier also adds the node
            // to the context with withNode here.
            reader.setCursor(start + literal.length());
            return;
        }
        throw new CommandSyntaxException("Expected literal " + literal, reader.getString(), start);
    }

    @Override
    public String getUsageText() {
        return literal;
    }
}
