/*
 * Runs each player's storyline. It builds candidate goals from the player's latest spyglass
 * discovery and asks the active language-model provider for a story plan, or builds an authored
 * fallback plan. The result is stored as a per-player snapshot in stories.json, keyed by UUID
 * string. A plan first waits as pending; choose validates the picked option through
 * StoryTransitions, saves it and hands the chosen quest to SpiritQuests. recover re-delivers the
 * last recorded outcome's quest, and request and choose both call it early, so an issued quest
 * that has not reached SpiritQuests blocks new story work. In-flight and cooldown bookkeeping live
 * only in memory and are cleared by reset.
 */
package dev.drateren.chronicles.story;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.AiRequests;
import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.ai.llm.LlmMessage;
import dev.drateren.chronicles.ai.llm.LlmProvider;
import dev.drateren.chronicles.ai.llm.LlmProviders;
import dev.drateren.chronicles.ai.llm.LlmRequest;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import dev.drateren.chronicles.core.story.StoryChoice;
import dev.drateren.chronicles.core.story.StoryOutcome;
import dev.drateren.chronicles.core.story.StoryPlan;
import dev.drateren.chronicles.core.story.StoryPolicy;
import dev.drateren.chronicles.core.story.StorySnapshot;
import dev.drateren.chronicles.core.story.StoryTransitions;
import dev.drateren.chronicles.exploration.ExplorationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Authoritative per-player storyline orchestration. */
public final class StoryService {
    /**
     * Result of choose: whether the choice went through, plus a message already localized for the
     * player.
     */
    public record ActionResult(boolean success, String message) {}

    /**
     * Used only to serialize the context object sent to the provider in request.
     */
    private static final Gson GSON = new Gson();
    /**
     * Persistent story state for every player, keyed by the owner's UUID string. state reads from
     * it, and save edits the returned map in place before writing it out.
     */
    private static final JsonStore<Map<String, StorySnapshot>> STORE =
            new JsonStore<>("stories.json", new TypeToken<Map<String, StorySnapshot>>() {});
    /**
     * Owners with an outstanding provider call. It blocks a second request until the callback
     * removes the owner on the server thread.
     */
    private static final Set<UUID> IN_FLIGHT = new HashSet<>();
    /**
     * Wall-clock millis of each owner's last accepted request, for the 60-second cooldown. It is
     * never written to disk.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * Item ids handed to StoryPolicy as allowed rewards. They match the two reward items that
     * goals can produce.
     */
    private static final Set<String> REWARDS =
            Set.of("minecraft:emerald", "minecraft:experience_bottle");
    /**
     * Each entry becomes a "bring 4" collect goal, in this order. fallback uses the first goal, so
     * paper is always the first fallback choice.
     */
    private static final List<String> SUPPLIES = List.of(
            "minecraft:paper",
            "minecraft:torch",
            "minecraft:coal",
            "minecraft:wheat");

    private StoryService() {
    }

    /**
     * Hooks player join so a quest chosen earlier but not yet delivered is re-issued. A runtime
     * failure is only logged, and the next request or choose calls recover again.
     */
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            try {
                StoryService.recover(handler.player);
            } catch (RuntimeException error) {
                DraterenChronicles.LOGGER.warn("Story recovery deferred: {}", error.toString());
            }
        });
    }

    /**
     * Drops only the in-memory throttle and in-flight marks; the stored snapshots in STORE are
     * left untouched.
     */
    public static void reset() {
        IN_FLIGHT.clear();
        LAST_REQUEST.clear();
    }

    /**
     * Loads the caller's snapshot for the current world. A missing key yields a fresh empty
     * snapshot that is not stored. A key mapped to null, or a snapshot whose world or owner
     * differs from the current world and player, throws IllegalStateException instead of being
     * silently replaced.
     */
    private static StorySnapshot state(ServerPlayer player) {
        Map<String, StorySnapshot> all = STORE.get(HashMap::new);
        StorySnapshot value = all.get(player.getUUID().toString());
        if (value == null) {
            if (all.containsKey(player.getUUID().toString()))
                throw new IllegalStateException("Null story state");
            return StoryTransitions.empty(WorldStorageContext.worldId(), player.getUUID());
        }
        if (!value.worldId().equals(WorldStorageContext.worldId())
                || !value.ownerId().equals(player.getUUID()))
            throw new IllegalStateException("Story belongs to another world or player");
        return value;
    }

    /**
     * Read-only view for display, trimmed to the five newest history entries. For example, 8
     * entries give subList(3, 8); 2 entries give subList(0, 2).
     */
    public static StorySnapshot view(ServerPlayer player) {
        StorySnapshot value = state(player);
        List<StoryOutcome> history = value.history();
        return new StorySnapshot(
                value.worldId(),
                value.ownerId(),
                value.revision(),
                value.pending(),
                history.subList(Math.max(0, history.size() - 5), history.size()));
    }

    /**
     * Starts a new story for the player, and every outcome is reported through feedback. Checks
     * run in order: undelivered quest, pending plan, active quest, in-flight call, cooldown, no
     * discoveries. Only when all pass does it build goals and ask the provider. Without a
     * provider, the fallback plan is accepted synchronously.
     */
    public static void request(ServerPlayer player, Consumer<String> feedback) {
        UUID owner = player.getUUID();
        // Read before recover runs. The pending check below therefore uses the snapshot from
        // before any re-delivery.
        StorySnapshot old = state(player);
        if (!recover(player)) {
            feedback.accept(
                    tr(
                            player,
                            "Your previous task is waiting to be restored. Try again later.",
                            "Предыдущее поручение ждёт восстановления. Попробуй позже."));
            return;
        }
        if (old.pending() != null) {
            feedback.accept(
                    tr(
                            player,
                            "A story is already waiting for your choice.",
                            "История уже ждёт твоего выбора."));
            return;
        }
        if (SpiritQuests.active(owner) != null) {
            feedback.accept(
                    tr(
                            player,
                            "Finish your current task first.",
                            "Сначала заверши текущее поручение."));
            return;
        }
        if (IN_FLIGHT.contains(owner)) {
            feedback.accept(
                    tr(
                            player,
                            "The spirit is considering your discoveries.",
                            "Дух обдумывает твои открытия."));
            return;
        }
        long now = System.currentTimeMillis();
        // Cooldown of 60,000 ms since the last accepted request. A last request at 1,000,000 and
        // now at 1,030,000 differ by 30,000, so the request is refused. An owner with no entry
        // defaults to 0, which always passes.
        if (now - LAST_REQUEST.getOrDefault(owner, 0L) < 60_000L) {
            feedback.accept(
                    tr(
                            player,
                            "Give the spirit a minute before asking again.",
                            "Дай духу минуту перед новым запросом."));
            return;
        }
        DiscoverySnapshot facts = ExplorationService.snapshot(player);
        if (facts.entries().isEmpty()) {
            feedback.accept(
                    tr(
                            player,
                            "Observe a creature or place with your spyglass first.",
                            "Сначала изучи существо или место через подзорную трубу."));
            return;
        }
        // Only the newest discovery seeds the goals and the story source.
        DiscoveryEntry source = facts.entries().getLast();
        List<StoryPlans.Goal> goals = goals(player, source);
        StoryPolicy policy = policy(goals);
        UUID planId = UUID.randomUUID();
        // Recorded before the provider is chosen or called, so failed or fallback requests also
        // start the cooldown.
        LAST_REQUEST.put(owner, now);
        LlmProvider provider = LlmProviders.active();
        if (provider == null) {
            accept(player, fallback(player, planId, facts, source, goals), policy, feedback);
            return;
        }
        // Marked only on the provider path; the fallback path finishes within this call and needs
        // no guard.
        IN_FLIGHT.add(owner);
        // Captured here so the callback can tell whether the world session ended while the
        // provider was working.
        UUID session = WorldStorageContext.sessionId();
        // The connection object identifies this login. A player who reconnects gets a new
        // connection, and the callback then ignores the stale reply.
        ServerGamePacketListenerImpl connection = player.connection;
        MinecraftServer server = player.level().getServer();
        String language = player.clientInformation().language();
        // Context sent to the model: the source discovery, the candidate goals and at most the
        // three newest past decisions. For example, with 5 history entries, skip(2) keeps entries
        // 2 to 4.
        String context =
                GSON.toJson(Map.of(
                        "source",
                        source,
                        "goals",
                        goals,
                        "previousDecisions",
                        old.history()
                                .stream()
                                .skip(Math.max(0, old.history().size() - 3))
                                .toList()));
        String system = StoryPlans.prompt(language);
        LlmRequest request =
                new LlmRequest(system, List.of(LlmMessage.user(context)), 1024, 0.7, true);
        // The completion may arrive on another thread, so all state changes are pushed back onto
        // the server thread with server.execute.
        AiRequests.complete(provider, request)
                .whenComplete(
                        (response, error) ->
                                server.execute(
                                        () -> {
                                            // A reply from an earlier world session is dropped
                                            // before anything is touched, including IN_FLIGHT.
                                            if (!WorldStorageContext.matchesSession(session)) return;
                                            // Cleared before the online check, so a player who
                                            // logged out is not left blocked when they return.
                                            IN_FLIGHT.remove(owner);
                                            ServerPlayer current =
                                                    server.getPlayerList().getPlayer(owner);
                                            if (current == null
                                                    || current.connection != connection) return;
                                            StoryPlan plan;
                                            try {
                                                // A transport error is turned into the same path as
                                                // a bad reply, so both end with the authored
                                                // fallback.
                                                if (error != null)
                                                    throw new IllegalArgumentException(
                                                            "Story provider unavailable", error);
                                                plan =
                                                        StoryPlans.decode(
                                                                response, planId, facts, source,
                                                                goals);
                                            } catch (RuntimeException invalid) {
                                                DraterenChronicles.LOGGER.info(
                                                        "Story using authored fallback: {}",
                                                        invalid.getMessage());
                                                // Built for the current player instance, whose
                                                // language picks the fallback text.
                                                plan =
                                                        fallback(
                                                                current, planId, facts, source,
                                                                goals);
                                            }
                                            accept(current, plan, policy, feedback);
                                        }));
    }

    /**
     * Stores a plan as pending for the player and reports the outcome. StoryTransitions.accept is
     * given a fresh exploration snapshot, not the facts captured at request time, so a plan made
     * from discoveries that have since changed is refused.
     */
    private static void accept(
            ServerPlayer player,
            StoryPlan plan,
            StoryPolicy policy,
            Consumer<String> feedback) {
        StorySnapshot old = state(player);
        StoryTransitions.Change change =
                StoryTransitions.accept(
                        old,
                        ExplorationService.snapshot(player),
                        player.getUUID(),
                        plan,
                        policy);
        if (!change.changed()) {
            feedback.accept(
                    tr(
                            player,
                            "Your discoveries changed. Ask for a new story.",
                            "Твои открытия изменились. Попроси новую историю."));
            return;
        }
        if (!save(player.getUUID(), old, change.snapshot())) {
            feedback.accept(
                    tr(
                            player,
                            "Could not save the story. Try again later.",
                            "Не удалось сохранить историю. Попробуй позже."));
            return;
        }
        feedback.accept(
                tr(
                        player,
                        "A story is ready. Choose your path in Tasks.",
                        "История готова. Выбери путь в разделе «Поручения»."));
    }

    /**
     * Records the player's pick for the pending plan and issues its quest. expectedPlanId guards
     * against picks aimed at an older plan. A plan id already in history counts as a repeat, so
     * recover is retried and the pick is refused.
     */
    public static ActionResult choose(
            ServerPlayer player, UUID expectedPlanId, String choiceId) {
        StorySnapshot old = state(player);
        if (!recover(player))
            return new ActionResult(
                    false,
                    tr(
                            player,
                            "Your previous task is waiting to be restored.",
                            "Предыдущее поручение ждёт восстановления."));
        if (old.history().stream().anyMatch(value -> value.planId().equals(expectedPlanId))) {
            // Its result is ignored; this call only retries delivery of the already recorded
            // quest.
            recover(player);
            return new ActionResult(
                    false,
                    tr(
                            player,
                            "This choice is already recorded.",
                            "Этот выбор уже сохранён."));
        }
        StoryPlan pending = old.pending();
        if (pending == null)
            return new ActionResult(
                    false,
                    tr(player, "No pending story.", "Нет истории, ожидающей выбора."));
        // Only choices whose quest target still exists in the game registries feed the policy. A
        // choice whose item, entity or biome is gone is not among the allowed targets.
        List<StoryPlans.Goal> goals =
                pending.choices()
                        .stream()
                        .filter(value -> available(player, value.quest()))
                        .map(value -> new StoryPlans.Goal(value.id(), value.label(), value.quest()))
                        .toList();
        StoryTransitions.Change change =
                StoryTransitions.choose(
                        old,
                        ExplorationService.snapshot(player),
                        player.getUUID(),
                        expectedPlanId,
                        choiceId,
                        policy(goals),
                        SpiritQuests.active(player.getUUID()) != null,
                        System.currentTimeMillis());
        if (!change.changed())
            return new ActionResult(
                    false,
                    tr(
                            player,
                            "That choice is no longer available.",
                            "Этот выбор сейчас недоступен."));
        // The saved snapshot comes before quest delivery. If adoptIssued fails next, the choice
        // stays recorded and recover delivers it later.
        if (!save(player.getUUID(), old, change.snapshot()))
            return new ActionResult(
                    false,
                    tr(player, "Could not save your choice.", "Не удалось сохранить выбор."));
        if (!SpiritQuests.adoptIssued(player.getUUID(), change.quest()))
            return new ActionResult(
                    false,
                    tr(
                            player,
                            "Choice saved. Task delivery will retry when you reopen the journal.",
                            "Выбор сохранён. Поручение восстановится при открытии дневника."));
        return new ActionResult(
                true,
                tr(
                        player,
                        "Your choice is recorded. The task is in your journal.",
                        "Выбор сохранён. Поручение появилось в дневнике."));
    }

    /**
     * Returns true when there is nothing to deliver, meaning the history is empty. Otherwise it
     * asks SpiritQuests to adopt the last outcome's quest and returns whether it did.
     */
    public static boolean recover(ServerPlayer player) {
        List<StoryOutcome> history = state(player).history();
        return history.isEmpty() || SpiritQuests.adoptIssued(player.getUUID(), history.getLast().quest());
    }

    /**
     * Writes next for owner and reports success. On an IOException or runtime failure, it puts
     * previous back into the in-memory map, so memory matches the last successful write. If no
     * entry existed before, previous is the empty snapshot from state, and that empty snapshot is
     * what goes back.
     */
    private static boolean save(
            UUID owner, StorySnapshot previous, StorySnapshot next) {
        Map<String, StorySnapshot> all = STORE.get(HashMap::new);
        all.put(owner.toString(), next);
        try {
            STORE.saveChecked();
            return true;
        } catch (IOException | RuntimeException failure) {
            all.put(owner.toString(), previous);
            return false;
        }
    }

    private static List<StoryPlans.Goal> goals(ServerPlayer player, DiscoveryEntry source) {
        ArrayList<StoryPlans.Goal> result = new ArrayList<>();
        // One emerald, shared by the supply goals and the visit goal.
        RewardDefinition reward = new RewardDefinition("minecraft:emerald", 1);
        // The quest id uses the path after the colon. For example, "minecraft:torch" becomes
        // "drateren_chronicles:story/supplies/torch".
        for (String item : SUPPLIES)
            result.add(
                    new StoryPlans.Goal(
                            item,
                            "Bring 4 " + item,
                            new QuestDefinition(
                                    "drateren_chronicles:story/supplies/"
                                            + item.substring(item.indexOf(':') + 1),
                                    1,
                                    QuestType.COLLECT,
                                    item,
                                    4,
                                    reward)));
        // A fight goal is added only for a creature in the MONSTER category. Passive creatures
        // leave just the four supply goals.
        if (source.key().kind() == DiscoveryKind.CREATURE) {
            EntityType<?> type =
                    BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(source.key().id()));
            if (type != null && type.getCategory() == MobCategory.MONSTER)
                result.add(
                        new StoryPlans.Goal(
                                "fight",
                                "Defeat 3 " + source.key().id(),
                                new QuestDefinition(
                                        "drateren_chronicles:story/defend",
                                        1,
                                        QuestType.SLAY,
                                        source.key().id(),
                                        3,
                                        new RewardDefinition("minecraft:experience_bottle", 2))));
        }
        // A discovery is either a creature or a biome, so at most one extra goal is added. The
        // list holds 4 or 5 goals.
        if (source.key().kind() == DiscoveryKind.BIOME)
            result.add(
                    new StoryPlans.Goal(
                            "visit",
                            "Visit the known biome " + source.key().id(),
                            new QuestDefinition(
                                    "drateren_chronicles:story/revisit",
                                    1,
                                    QuestType.VISIT,
                                    source.key().id(),
                                    1,
                                    reward)));
        // Immutable copy, so it can be shared by the policy, the provider context and the
        // fallback.
        return List.copyOf(result);
    }

    /**
     * Groups the allowed targets by quest type. For example, a monster source gives COLLECT with
     * the four supply items and SLAY with that entity id. The fixed values 16 and 2 go to
     * StoryPolicy as given.
     */
    private static StoryPolicy policy(List<StoryPlans.Goal> goals) {
        Map<QuestType, Set<String>> targets = new EnumMap<>(QuestType.class);
        for (StoryPlans.Goal goal : goals)
            targets.computeIfAbsent(goal.quest().type(), ignored -> new HashSet<>())
                    .add(goal.quest().target());
        return new StoryPolicy(targets, REWARDS, 16, 2);
    }

    /**
     * Checks the target against the registry that matches the quest type: items, entity types, or
     * the biomes of the player's world.
     */
    private static boolean available(ServerPlayer player, QuestDefinition quest) {
        Identifier target = Identifier.parse(quest.target());
        return switch (quest.type()) {
            case COLLECT -> BuiltInRegistries.ITEM.containsKey(target);
            case SLAY -> BuiltInRegistries.ENTITY_TYPE.containsKey(target);
            case VISIT ->
                    player.level()
                            .registryAccess()
                            .lookupOrThrow(Registries.BIOME)
                            .containsKey(ResourceKey.create(Registries.BIOME, target));
        };
    }

    /**
     * Authored plan with two choices. "records" uses the first goal, which is always the paper
     * supply. "expedition" uses the last goal, which is the fight or visit goal when present and
     * otherwise the wheat supply. It is tied to the same facts and plan id as a provider plan
     * would be.
     */
    private static StoryPlan fallback(
            ServerPlayer player,
            UUID id,
            DiscoverySnapshot facts,
            DiscoveryEntry source,
            List<StoryPlans.Goal> goals) {
        StoryPlans.Goal one = goals.getFirst();
        StoryPlans.Goal two = goals.getLast();
        String title =
                tr(
                        player,
                        "A page for " + source.title(),
                        "Страница о находке: " + source.title());
        return new StoryPlan(
                id,
                facts.worldId(),
                facts.ownerId(),
                facts.revision(),
                source.key(),
                title.substring(0, Math.min(160, title.length())),
                tr(
                        player,
                        "Your observation deserves a place in Drateren's field chronicle. Choose how to help the next expedition.",
                        "Твоё наблюдение стоит сохранить в полевой летописи Виклена. Выбери, как помочь следующей экспедиции."),
                List.of(
                        new StoryChoice(
                                "records",
                                tr(
                                        player,
                                        "Prepare field supplies",
                                        "Подготовить полевые припасы"),
                                tr(
                                        player,
                                        one.description() + ". Receive one emerald.",
                                        one.description() + ". Награда — изумруд."),
                                one.quest()),
                        new StoryChoice(
                                "expedition",
                                tr(player, "Support an expedition", "Помочь экспедиции"),
                                tr(
                                        player,
                                        two.description() + ". Reward is shown with the task.",
                                        two.description() + ". Награда указана в поручении."),
                                two.quest())));
    }

    /**
     * Picks Russian for any client language code starting with "ru", such as "ru_ru", and English
     * for all others.
     */
    private static String tr(ServerPlayer player, String en, String ru) {
        return player.clientInformation().language().startsWith("ru") ? ru : en;
    }
}
