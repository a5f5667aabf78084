// Stand-in for the host API (Minecraft's Commands): owns the Brigadier dispatcher and runs command input for a source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final CommandSelection selection;

    public Commands(CommandSelection selection) {
        this.selection = selection;
    }

    public Commands() {
        this(CommandSelection.INTEGRATED);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public CommandSelection getSelection() {
        return selection;
    }

    /**
     * Runs the input (a leading slash is ignored) as the source. A syntax error or unknown command becomes
     * two failure messages (the error, then the input with "<--[HERE]"); an exception from the command body
     * becomes one; nothing is thrown. Returns the command's result, 0 on failure.
     */
    public int performCommand(CommandSourceStack source, String input) {
        String command = input.startsWith("/") ? input.substring(1) : input;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                source.sendFailure(Component.literal(errorContext(e.getInput(), e.getCursor())));
            }
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    /** The input around the error, e.g. "...it encounter bogus<--[HERE]" (ten characters before the cursor, then the rest). */
    private static String errorContext(String input, int cursor) {
        int at = Math.min(input.length(), cursor);
        return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10)) + "<--[HERE]";
    }

    /** Completions for the last token of the (partly typed) input, as the source may use them. */
    public List<String> suggest(CommandSourceStack source, String input) {
        String command = input.startsWith("/") ? input.substring(1) : input;
        return dispatcher.getCompletionSuggestions(command, source).join().getList();
    }

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
