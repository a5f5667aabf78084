// Stand-in for the host API (Brigadier's CommandContext): the source and the parsed arguments of one command run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<CommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, List<CommandNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
        this.nodes = List.copyOf(nodes);
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The parsed value of the named argument; IllegalArgumentException when absent or of another type. */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // Real Brigadier maps a primitive class such as int.class to its wrapper before checking,
        // but this isInstance test is always false for a primitive class, so such a request throws
        // here.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }

    public boolean hasArgument(String name) {
        return arguments.containsKey(name);
    }
}
