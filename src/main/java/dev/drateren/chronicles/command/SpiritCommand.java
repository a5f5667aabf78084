/*
 * Builds the /spirit server command tree through Fabric's command registration callback. Player
 * branches resolve the caller with getPlayerOrException, so a non-player source fails with a
 * command syntax exception. These branches toggle the spirit's hidden preference to summon or
 * dismiss it, switch personas, issue and resolve quests, and ask SpiritAi for advice. The admin
 * branch reports configured language-model providers or sends a test prompt. Handlers return 1 on
 * success and 0 on failure, except dismiss, which returns how many spirits were removed. Two
 * helper methods turn SpiritQuests exceptions into chat failures.
 */
package dev.drateren.chronicles.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.drateren.chronicles.SpiritBubbles;
import dev.drateren.chronicles.SpiritManager;
import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.SpiritAi;
import dev.drateren.chronicles.ai.SpiritPersonas;
import dev.drateren.chronicles.ai.SpiritPrefs;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.llm.LlmProvider;
import dev.drateren.chronicles.ai.llm.LlmProviders;

import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class SpiritCommand {
    private SpiritCommand() {}

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                dispatcher.register(Commands.literal("spirit")
                        .then(Commands.literal("summon").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // Clearing the hidden flag pairs with dismiss, which sets the same
                            // flag to true. The bubble then points the player to the client dialog
                            // key, whose default binding is G.
                            SpiritPrefs.setHidden(p.getUUID(), false);
                            SpiritManager.ensureSpirit(p);
                            SpiritBubbles.speak(p, "Я здесь. Нажми G — откроем дневник!");
                            ctx.getSource().sendSuccess(() -> Component.literal("Дух призван и кружит рядом."), false);
                            return 1;
                        }))
                        .then(Commands.literal("dismiss").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            SpiritPrefs.setHidden(p.getUUID(), true);
                            // Spirits are looked up by scoreboard name. The number discarded
                            // becomes both the count shown in chat and the command result, so a
                            // result of 0 means nothing was removed.
                            int r = SpiritManager.discardSpirits(p.getScoreboardName(), ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal("Дух отпущен (" + r + "). Вернуть: /spirit summon"), false);
                            return r;
                        }))
                        .then(Commands.literal("persona")
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    // Without an argument, this branch only reports the current
                                    // persona and lists every key of SpiritPersonas.ALL as the
                                    // available choices.
                                    SpiritPersonas.Persona cur = SpiritPersonas.of(p.getUUID());
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Твой дух: " + cur.title() + " (" + cur.id()
                                                    + "). Варианты: " + String.join(", ", SpiritPersonas.ALL.keySet())), false);
                                    return 1;
                                })
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Suggestions come from the same keys, but the word
                                            // argument accepts any token, so unknown ids are
                                            // rejected by the null check below rather than by the
                                            // parser.
                                            SpiritPersonas.ALL.keySet().forEach(b::suggest);
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String id = StringArgumentType.getString(ctx, "id");
                                            SpiritPersonas.Persona persona = SpiritPersonas.ALL.get(id);
                                            if (persona == null) {
                                                ctx.getSource().sendFailure(Component.literal("Нет такой персоны: " + id));
                                                return 0;
                                            }
                                            SpiritPersonas.set(p.getUUID(), id);
                                            SpiritManager.refreshAppearance(p);
                                            // The anchored regex strips one leading ✦ and any
                                            // whitespace after it, so a join line of "✦  Hi" is
                                            // spoken as "Hi". The chat confirmation keeps the full
                                            // line.
                                            SpiritBubbles.speak(p, persona.joinLine().replaceFirst("^✦\\s*", ""));
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Дух сменил облик: " + persona.title() + ". " + persona.joinLine()), false);
                                            return 1;
                                        })))
                        .then(Commands.literal("quest")
                                .executes(SpiritCommand::quest)
                                .then(Commands.literal("turnin")
                                        .executes(ctx -> questAction(ctx, false, null))
                                        .then(Commands.argument("questId", StringArgumentType.word())
                                                .executes(ctx -> questAction(ctx, false, StringArgumentType.getString(ctx, "questId")))))
                                .then(Commands.literal("claim")
                                        .executes(ctx -> questAction(ctx, true, null))
                                        .then(Commands.argument("rewardId", StringArgumentType.word())
                                                .executes(ctx -> questAction(ctx, true, StringArgumentType.getString(ctx, "rewardId"))))))
                        .then(Commands.literal("guide").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            var srv = ctx.getSource().getServer();
                            // The advice itself is left to SpiritAi. This handler only confirms
                            // that the request was made, and it returns 1 whether or not an answer
                            // follows.
                            SpiritAi.requestedAction(srv, p,
                                    "Игрок явно просит совета, куда отправиться. По его личным записям, выбранному "
                                            + "маршруту и текущей цели предложи один конкретный следующий шаг. "
                                            + "Если подходящей находки ещё нет — предложи осмотреть видимую постройку "
                                            + "или существо в подозрительную трубу. Ответь одной-двумя короткими фразами.");
                            ctx.getSource().sendSuccess(() -> Component.literal("Дух думает над советом…"), false);
                            return 1;
                        }))
                        .then(Commands.literal("admin")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("providers").executes(ctx -> {
                                    var presets = LlmProviders.presets();
                                    LlmProvider active = LlmProviders.active();
                                    String list = String.join(", ", presets.keySet());
                                    // With no active provider, the reply shows the fallback word
                                    // instead of an id. The list is built from the keys of the
                                    // configured presets.
                                    String act = active == null ? "нет" : active.id();
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Настроены: [" + list + "]; активен: " + act
                                                    + " (SPIRIT_PROVIDER)"), false);
                                    return 1;
                                }))
                                .then(Commands.literal("test")
                                        .then(Commands.argument("text", StringArgumentType.greedyString()).executes(ctx -> {
                                            // greedyString takes the whole rest of the input as
                                            // the prompt, spaces included.
                                            String text = StringArgumentType.getString(ctx, "text");
                                            ctx.getSource().sendSuccess(() -> Component.literal("…дух думает…"), false);
                                            // The placeholder message is sent first. The answer
                                            // reaches the same command source only when SpiritAi
                                            // invokes the callback, and the command's return value
                                            // does not depend on that answer.
                                            SpiritAi.adminTest(ctx.getSource().getServer(), answer ->
                                                    ctx.getSource().sendSuccess(
                                                            () -> Component.literal("✦ Дух: " + answer), false), text);
                                            return 1;
                                        }))))));
    }

    /** /spirit quest — текущее задание либо новое, если активного нет. */
    private static int quest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        try {
            // tickProgress runs before the active quest is read. Any IllegalStateException raised
            // here or in issue is logged and reported to the player as a failure with result 0.
            SpiritQuests.tickProgress(p);
            SpiritQuests.Quest cur = SpiritQuests.active(p.getUUID());
            // An active quest is only shown again, and a new quest is issued only when none is
            // active.
            if (cur != null) {
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "Задание: " + cur.describe() + "\n" + cur.instructions()), false);
                return 1;
            }
            SpiritQuests.Quest q = SpiritQuests.issue(p.getUUID());
            // If issue returns null, the command returns 0 without sending any message.
            if (q == null) return 0;
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "Новое задание от духа: " + q.describe() + "\n" + q.instructions()
                            + "\nКогда условия выполнены: /spirit quest turnin. Затем /spirit quest claim."), false);
            // After the chat text is sent, SpiritAi is asked to announce the quest in the spirit's
            // own manner, with the quest description inserted into the prompt through formatted.
            SpiritAi.requestedAction(ctx.getSource().getServer(), p,
                    "Ты даёшь игроку задание: «%s». Объяви его одной короткой фразой в своей манере.".formatted(q.describe()));
            return 1;
        } catch (IllegalStateException e) {
            DraterenChronicles.LOGGER.warn("[Drateren: Chronicles] quest command unavailable: {}", e.toString());
            ctx.getSource().sendFailure(Component.literal(
                    "Не удалось прочитать или сохранить задания. Данные сохранены для восстановления; сообщи администратору."));
            return 0;
        }
    }

    /**
     * Shared by turnin and claim, where the claim flag picks SpiritQuests.claim or
     * SpiritQuests.turnIn. The result's message is sent as a success or a failure, and the return
     * value is 1 or 0 to match.
     */
    private static int questAction(CommandContext<CommandSourceStack> ctx, boolean claim, String suppliedId) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().getPlayerOrException();
        try {
            SpiritQuests.Quest current = SpiritQuests.active(p.getUUID());
            // When no record is active, the command stops here, so even an id the player typed is
            // not used.
            if (current == null) {
                ctx.getSource().sendFailure(Component.literal("Нет активного задания или ожидающей награды. Получить задание: /spirit quest"));
                return 0;
            }
            // Без явного ID берётся ID награды (claim) или задания (turnin) из активной записи.
            UUID id = suppliedId == null ? claim ? current.rewardId() : current.id() : UUID.fromString(suppliedId);
            SpiritQuests.ActionResult result = claim ? SpiritQuests.claim(p, id) : SpiritQuests.turnIn(p, id);
            if (result.success()) ctx.getSource().sendSuccess(() -> Component.literal(result.message()), false);
            else ctx.getSource().sendFailure(Component.literal(result.message()));
            return result.success() ? 1 : 0;
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(Component.literal("Неверный ID действия. Актуальный ID: /spirit quest"));
            return 0;
        } catch (IllegalStateException e) {
            // Failures of the quest data are logged with the exception text and reported with
            // result 0, the same handling as in the quest method above.
            DraterenChronicles.LOGGER.warn("[Drateren: Chronicles] quest action unavailable: {}", e.toString());
            ctx.getSource().sendFailure(Component.literal(
                    "Действие не выполнено: данные задания недоступны. Сообщи администратору."));
            return 0;
        }
    }
}
