// Stand-in for the host API (Fabric API command registration): MinecraftServer.start() fires it with the real dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, buildContext, selection) -> {
        for (CommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, buildContext, selection);
        }
    });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext, Commands.CommandSelection selection);
}
