/*
 * Registers the `/spirit encounter` command tree with Fabric and turns each command into a call to
 * `EncounterService`. With no subcommand it lists the player's encounters. `prepare` takes a mode
 * and an optional place id, `join`, `start` and `leave` take an encounter UUID, and `claim` takes
 * a reward UUID. Every handler first requires a player source, so a source without a player fails
 * with a `CommandSyntaxException`. Handlers return 1 on success and 0 on failure, and user-facing
 * messages are in Russian.
 */
package dev.drateren.chronicles.encounter;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.encounter.EncounterMode;
import dev.drateren.chronicles.core.encounter.EncounterReward;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.station.StationService;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class EncounterCommands {
    /**
     * A private constructor, since the class is used only through its static methods.
     */
    private EncounterCommands() {
    }

    static void register() {
        // The place id is a greedy string, so it takes the rest of the input, spaces included. The
        // other ids are single words.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                literal("spirit")
                        .then(literal("encounter")
                                .executes(EncounterCommands::list)
                                .then(literal("prepare")
                                        .then(argument("mode", StringArgumentType.word())
                                                .suggests((context, builder) -> {
                                                    // These are suggestions only. Any word is accepted
                                                    // here and checked later by `EncounterMode.valueOf`
                                                    // in `prepare`.
                                                    builder.suggest("normal");
                                                    builder.suggest("empowered");
                                                    return builder.buildFuture();
                                                })
                                                .executes(context -> prepare(context, null))
                                                .then(argument("placeId", StringArgumentType.greedyString())
                                                        .executes(context -> prepare(context,
                                                                StringArgumentType.getString(context, "placeId"))))))
                                .then(literal("join")
                                        .then(argument("encounterId", StringArgumentType.word())
                                                .executes(context -> action(context, "join"))))
                                .then(literal("start")
                                        .then(argument("encounterId", StringArgumentType.word())
                                                .executes(context -> action(context, "start"))))
                                .then(literal("leave")
                                        .then(argument("encounterId", StringArgumentType.word())
                                                .executes(context -> action(context, "leave"))))
                                .then(literal("claim")
                                        .then(argument("rewardId", StringArgumentType.word())
                                                .executes(context -> action(context, "claim")))))));
    }

    /**
     * Returns 1 even when nothing is listed, and shows a hint on how to prepare instead. Each
     * encounter gets one line with its mode, status and id, followed by a claim command for each
     * unclaimed reward. Any runtime error is reported as unavailable and returns 0.
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        try {
            List<EncounterService.View> views = EncounterService.knownEncounters(player);
            if (views.isEmpty()) {
                context.getSource().sendSuccess(() -> Component.literal(
                        "Испытание добровольное. Изучи станцию с двором и выполни /spirit encounter prepare normal или empowered."
                ), false);
            }
            for (EncounterService.View view : views) {
                context.getSource().sendSuccess(() -> Component.literal(
                        view.mode() + " · " + view.status() + " · " + view.id()
                ), false);
                for (EncounterReward reward : view.rewards()) {
                    if (!reward.claimed()) {
                        context.getSource().sendSuccess(() -> Component.literal(
                                "Реликвия ждёт: /spirit encounter claim " + reward.id()
                        ), false);
                    }
                }
            }
            return 1;
        } catch (RuntimeException e) {
            context.getSource().sendFailure(Component.literal(
                    "Испытания сейчас недоступны. Данные сохранены для восстановления."
            ));
            return 0;
        }
    }

    private static int prepare(CommandContext<CommandSourceStack> context, String placeId)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        try {
            // Upper-casing with `Locale.ROOT` turns "Empowered" into `EMPOWERED` regardless of the
            // server locale. An unknown mode throws `IllegalArgumentException`, which leads to the
            // modes hint.
            EncounterMode mode = EncounterMode.valueOf(
                    StringArgumentType.getString(context, "mode").toUpperCase(Locale.ROOT)
            );
            // An explicit place id is used as given, without checking where the player stands.
            // Otherwise the first `PLACE` discovery is taken whose known station has an arena and
            // whose bounds contain the player's block position.
            DiscoveryKey key = placeId != null
                    ? new DiscoveryKey(DiscoveryKind.PLACE, placeId)
                    : ExplorationService.snapshot(player).entries().stream()
                    .map(entry -> entry.key())
                    .filter(value -> value.kind() == DiscoveryKind.PLACE)
                    .filter(value -> StationService.knownStation(player, value)
                            .filter(station -> station.arena() != null
                                    && station.bounds().contains(player.blockPosition()))
                            .isPresent())
                    .findFirst()
                    .orElse(null);
            if (key == null) {
                context.getSource().sendFailure(Component.literal(
                        "Нужна лично изученная станция с двором. Встань на её территории."
                ));
                return 0;
            }
            return reply(context, EncounterService.prepare(player, key, mode));
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.literal(
                    "Режимы: normal / empowered. ID места берётся из личного атласа."
            ));
            return 0;
        } catch (IllegalStateException e) {
            context.getSource().sendFailure(Component.literal(
                    "Подготовка сейчас недоступна. Данные сохранены."
            ));
            return 0;
        }
    }

    private static int action(CommandContext<CommandSourceStack> context, String action)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        try {
            // `claim` reads `rewardId`; every other action reads `encounterId`.
            String argument = action.equals("claim") ? "rewardId" : "encounterId";
            // A malformed UUID throws `IllegalArgumentException`, which becomes the "valid ID"
            // message. Exceptions of other types are not caught in this method.
            UUID id = UUID.fromString(StringArgumentType.getString(context, argument));
            EncounterService.ActionResult result = switch (action) {
                case "join" -> EncounterService.join(player, id);
                case "start" -> EncounterService.start(player, id);
                case "leave" -> EncounterService.leave(player, id);
                case "claim" -> EncounterService.claim(player, id);
                // The registered tree passes only the four literals above, so this case is reached
                // only by a direct call with another action.
                default -> throw new IllegalArgumentException("Unknown encounter action");
            };
            return reply(context, result);
        } catch (IllegalArgumentException e) {
            context.getSource().sendFailure(Component.literal(
                    "Нужен корректный ID из /spirit encounter."
            ));
            return 0;
        }
    }

    /**
     * Sends the service's own message as a success or a failure, and turns the flag into the 1 or
     * 0 command result.
     */
    private static int reply(CommandContext<CommandSourceStack> context,
                             EncounterService.ActionResult result) {
        if (result.success()) {
            context.getSource().sendSuccess(() -> Component.literal(result.message()), false);
        } else {
            context.getSource().sendFailure(Component.literal(result.message()));
        }
        return result.success() ? 1 : 0;
    }
}
