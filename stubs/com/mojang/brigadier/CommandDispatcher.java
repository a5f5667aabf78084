// Stand-in for the host API (Brigadier's CommandDispatcher): a command tree (same-named roots merge) that parses and runs input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal tree; a root of the same name is merged. Returns the (merged) root-level node. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Returns the merged node found under the root, while Brigadier returns the freshly built
        // one, which is not the node in the tree when a root of that name already existed.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    /** Parses and runs the input (without a leading slash); returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        if (parse.cursor < input.length()) {
            if (parse.errors.size() == 1) {
                throw parse.errors.getFirst();
            }
            if (parse.context.getNodes().isEmpty()) {
                throw new CommandSyntaxException("Unknown command", input, parse.cursor);
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.cursor);
        }
        Command<S> command = parse.context.getCommand();
        if (command == null || parse.context.getNodes().isEmpty()) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, parse.cursor);
        }
        // Only the one parsed command runs: redirects and forks, which Brigadier follows, are not
        // handled here.
        return command.run(parse.context.build(input));
    }

    /** Completions for the last (partly typed) token of the input; suggestion providers run only here. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        CommandNode<S> parent = root;
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        if (start > 0) {
            String prefix = input.substring(0, start - 1);
            Parse<S> parse = parse(prefix, source);
            if (parse.cursor < prefix.length() || parse.context.getNodes().isEmpty()) {
                return CompletableFuture.completedFuture(Suggestions.empty());
            }
            context = parse.context;
            parent = context.getNodes().getLast();
        }
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        List<Suggestions> all = new ArrayList<>();
        List<String> literals = new ArrayList<>();
        // Argument nodes without a custom provider suggest nothing here; Brigadier falls back to
        // the argument type's own suggestions.
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(typed)) {
                    literals.add(literal.getLiteral());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                SuggestionProvider<S> provider = argument.getCustomSuggestions();
                try {
                    all.add(provider.getSuggestions(context.build(input), new SuggestionsBuilder(input, start)).join());
                } catch (CommandSyntaxException ignored) {
                    // no completions from this node
                }
            }
        }
        all.addFirst(new Suggestions(start, literals));
        return CompletableFuture.completedFuture(Suggestions.merge(start, all));
    }

    /** Result of parsing: the context reached, how far the input was consumed and the errors met there. */
    private record Parse<S>(CommandContextBuilder<S> context, int cursor, List<CommandSyntaxException> errors) {
    }

    private Parse<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContextBuilder<>(source));
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContextBuilder<S> context) {
        int start = reader.getCursor();
        Parse<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            reader.setCursor(start);
            CommandContextBuilder<S> childContext = context.copy();
            try {
                child.parse(reader, childContext);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            childContext.withNode(child);
            Parse<S> candidate;
            // a separator must be followed by at least one more character to go deeper
            if (reader.getCursor() + 1 < reader.getString().length() && reader.peek() == ' ') {
                int afterChild = reader.getCursor();
                reader.skip();
                candidate = parseNodes(child, reader, childContext);
                if (candidate.context.getNodes().size() == childContext.getNodes().size()) {
                    candidate = new Parse<>(childContext, afterChild, candidate.errors);
                }
            } else {
                candidate = new Parse<>(childContext, reader.getCursor(), List.of());
            }
            if (best == null || candidate.cursor > best.cursor) {
                best = candidate;
            }
        }
        if (best == null) {
            return new Parse<>(context, Math.max(0, start - (start > 0 ? 1 : 0)), errors);
        }
        return best;
    }
}
