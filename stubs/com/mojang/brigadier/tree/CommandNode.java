// Stand-in for the host API (Brigadier's CommandNode): a node of the command tree; same-named children merge.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's token at the reader's cursor, recording what it parsed. */
    public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;

    public abstract String getUsageText();

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds the node, or merges it into the existing child of the same name (its command replaces, children merge). */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) {
            throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
        }
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /** The children worth trying for the next token: the literal it names if there is one, else the argument nodes. */
    public List<CommandNode<S>> getRelevantNodes(StringReader reader) {
        String remaining = reader.getRemaining();
        int space = remaining.indexOf(' ');
        String token = space < 0 ? remaining : remaining.substring(0, space);
        CommandNode<S> literal = children.get(token);
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof ArgumentCommandNode) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "<" + getName() + ">";
    }
}
