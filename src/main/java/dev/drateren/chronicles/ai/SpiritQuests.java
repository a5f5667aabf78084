/*
 * Keeps each player's quest state (one active quest plus a history of rewarded ones) in a JSON
 * ledger keyed by the player's UUID string, and drives it from random issuing, per-tick and
 * per-kill progress, turn-in and reward claim. Every change reads the current state, builds a new
 * PlayerQuests through QuestTransitions and writes it through persist, which puts the previous map
 * entry back if saving fails. Turn-in and claim snapshot the inventory before touching it and
 * restore that snapshot when the save fails or throws, so items and the saved quest move together.
 * Tick and kill observations run through observeSafely, which switches them off for the rest of a
 * world session after the first state or argument error.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.SpiritBubbles;
import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;
import dev.drateren.chronicles.core.quest.QuestTransitions;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A miniquest loop: collect/visit/slay, turn in, claim a reward. */
public final class SpiritQuests {
    /** Projection of a quest instance for slash-command presentation. */
    public record Quest(QuestInstance instance) {
        /**
         * Lower-cases the enum name, so COLLECT gives "collect", the same spelling the templates
         * use.
         */
        public String type() { return instance.definition().type().name().toLowerCase(Locale.ROOT); }
        public String target() { return instance.definition().target(); }
        public int need() { return instance.definition().required(); }
        public int progress() { return instance.progress(); }
        public long issuedAt() { return instance.issuedAt(); }
        public UUID id() { return instance.id(); }
        public UUID rewardId() { return instance.rewardId(); }
        public QuestStatus status() { return instance.status(); }
        /**
         * True for READY, REWARD_PENDING and REWARDED alike, so "done" means only "no longer
         * collecting progress".
         */
        public boolean done() { return status() != QuestStatus.ACTIVE; }
        public String describe() {
            return switch (instance.definition().type()) {
                // For need 5, target "minecraft:apple" and progress 2 this reads "принести 5×
                // apple (2/5)"; pretty drops the namespace.
                case COLLECT -> "принести %d× %s (%d/%d)".formatted(need(), pretty(target()), progress(), need());
                case VISIT -> "побывать в биоме %s (%d/%d)".formatted(pretty(target()), progress(), need());
                case SLAY -> "победить %d× %s (%d/%d)".formatted(need(), pretty(target()), progress(), need());
            };
        }
        public String instructions() {
            // The switch has no default, so a new QuestStatus constant must get a message here
            // before this compiles.
            return switch (status()) {
                case ACTIVE -> "Задание выполняется.";
                case READY -> "Можно сдать: /spirit quest turnin";
                case REWARD_PENDING -> "Награда ждёт: /spirit quest claim";
                case REWARDED -> "Награда получена.";
            };
        }
    }

    /** Catalogue entry for issuing a new quest. */
    public record Template(String type, String target, int minNeed, int maxNeed) {}
    /**
     * Each type string must match a QuestType name once upper-cased, because issue() resolves it
     * with valueOf; minNeed and maxNeed are both inclusive.
     */
    public static final List<Template> TEMPLATES = List.of(
        new Template("collect", "minecraft:apple", 3, 6),
        new Template("collect", "minecraft:coal", 8, 16),
        new Template("collect", "minecraft:iron_ingot", 3, 8),
        new Template("collect", "minecraft:wheat", 8, 16),
        new Template("collect", "minecraft:feather", 4, 8),
        new Template("visit", "minecraft:desert", 1, 1),
        new Template("visit", "minecraft:taiga", 1, 1),
        new Template("visit", "minecraft:jungle", 1, 1),
        new Template("visit", "minecraft:swamp", 1, 1),
        new Template("visit", "minecraft:snowy_plains", 1, 1),
        new Template("slay", "minecraft:zombie", 5, 12),
        new Template("slay", "minecraft:skeleton", 5, 10),
        new Template("slay", "minecraft:spider", 4, 8),
        new Template("slay", "minecraft:creeper", 3, 6));

    /**
     * Allow-list of reward items, checked by adoptIssued, issue and claim, and also handed to the
     * legacy migration.
     */
    private static final List<String> REWARDS = List.of(
        "minecraft:diamond", "minecraft:golden_apple", "minecraft:emerald", "minecraft:experience_bottle");
    /**
     * Every randomly issued quest grants two of its reward item.
     */
    private static final int REWARD_COUNT = 2;
    public record PlayerQuests(QuestInstance active, List<QuestInstance> history) {
        /**
         * Copies history into an immutable list, then enforces the invariants: the active quest is
         * never REWARDED, history holds only REWARDED quests, and no quest id or reward id appears
         * twice across active and history.
         */
        public PlayerQuests { history = List.copyOf(history);
            if (active != null && active.status() == QuestStatus.REWARDED)
                throw new IllegalArgumentException("Rewarded quest belongs in history");
            if (history.stream().anyMatch(q -> q.status() != QuestStatus.REWARDED))
                throw new IllegalArgumentException("History contains an unfinished quest");
            HashSet<UUID> questIds = new HashSet<>();
            HashSet<UUID> rewardIds = new HashSet<>();
            if (active != null) { questIds.add(active.id()); rewardIds.add(active.rewardId()); }
            for (QuestInstance quest : history) {
                // HashSet.add returns false on a repeat, which catches duplicates both inside
                // history and between history and the active quest.
                if (!questIds.add(quest.id()) || !rewardIds.add(quest.rewardId()))
                    throw new IllegalArgumentException("Duplicate quest or reward identity");
            }
        }
    }

    public record ActionResult(boolean success, String message) {}

    private static final JsonStore<Map<String, PlayerQuests>> STORE = new JsonStore<>(
        "quest-ledger.json", new TypeToken<Map<String, PlayerQuests>>() {});
    private static final Random RND = new Random();
    /**
     * Session in which observations were disabled; shared by tickProgress and onKill, and compared
     * against the current session id.
     */
    private static UUID failedObservationSession;

    /**
     * Imports the old quests.json only while quest-ledger.json is missing, so the import repeats
     * on each call until a save creates that file. Converted entries overwrite any same key
     * already in the store. On an IOException the legacy file is left as it is and the call fails.
     */
    private static Map<String, PlayerQuests> ledger() {
        Path directory = WorldStorageContext.directory();
        Path legacy = directory.resolve("quests.json");
        if (!Files.exists(directory.resolve("quest-ledger.json"))
                && Files.exists(legacy)) {
            try {
                Map<String, PlayerQuests> converted = LegacyQuestMigration.read(
                    legacy, WorldStorageContext.worldId(), REWARDS);
                Map<String, PlayerQuests> all = STORE.get(HashMap::new);
                all.putAll(converted);
                STORE.saveChecked();
                return all;
            } catch (IOException e) {
                throw new IllegalStateException("Legacy quest import failed; source preserved", e);
            }
        }
        return STORE.get(HashMap::new);
    }

    /**
     * A player with no entry gets a fresh empty state, which is not added to the map until persist
     * runs; an entry that exists but holds null is treated as a broken ledger rather than as "no
     * quests".
     */
    private static PlayerQuests state(UUID playerId) {
        Map<String, PlayerQuests> all = ledger();
        PlayerQuests state = all.get(playerId.toString());
        if (state == null) {
            if (all.containsKey(playerId.toString()))
                throw new IllegalStateException("Null saved player quest state");
            return new PlayerQuests(null, List.of());
        }
        // Every quest stored under a player's key must also name that player as owner.
        if ((state.active() != null && !state.active().ownerId().equals(playerId))
                || state.history().stream().anyMatch(q -> !q.ownerId().equals(playerId)))
            throw new IllegalStateException("Quest owner does not match saved player");
        return state;
    }

    /**
     * Returns null when the player has no active quest.
     */
    public static Quest active(UUID playerId) {
        QuestInstance q = state(playerId).active();
        return q == null ? null : new Quest(q);
    }
    public static List<QuestInstance> history(UUID playerId) { return state(playerId).history(); }

    /** Replay-safe entry point for adopting an already issued quest. */
    public static boolean adoptIssued(UUID playerId, QuestInstance quest) {
        // Replay rules: an id already in history counts as success; an existing active quest
        // succeeds only if it is this same quest with the same definition; otherwise the quest is
        // saved as active, and false means the save failed.
        if (!quest.ownerId().equals(playerId) || quest.status() != QuestStatus.ACTIVE
                || quest.progress() != 0)
            throw new IllegalArgumentException("Expected a new quest owned by the actor");
        // Same reward policy as issue: an allow-listed item and at most 64 of it.
        if (!REWARDS.contains(quest.definition().reward().itemId())
                || quest.definition().reward().count() > 64)
            throw new IllegalArgumentException("Reward is outside the adapter policy");
        PlayerQuests old = state(playerId);
        if (old.history().stream().anyMatch(q -> q.id().equals(quest.id()))) return true;
        if (old.active() != null)
            return old.active().id().equals(quest.id()) && old.active().definition().equals(quest.definition());
        return persist(playerId, old, new PlayerQuests(quest, old.history()));
    }

    /**
     * Picks a template uniformly. For coal (8..16), nextInt(9) yields 0..8, so need lands between
     * 8 and 16 inclusive.
     */
    public static Quest issue(UUID playerId) {
        Template t = TEMPLATES.get(RND.nextInt(TEMPLATES.size()));
        int need = t.minNeed() + RND.nextInt(t.maxNeed() - t.minNeed() + 1);
        // The definition id swaps ':' in the target for '/', so a zombie quest becomes
        // "drateren_chronicles:slay/minecraft/zombie".
        QuestDefinition definition = new QuestDefinition(
            "drateren_chronicles:" + t.type() + "/" + t.target().replace(':', '/'),
            1, QuestType.valueOf(t.type().toUpperCase(Locale.ROOT)), t.target(),
            need, new RewardDefinition(
                REWARDS.get(RND.nextInt(REWARDS.size())), REWARD_COUNT));
        return issue(playerId, definition);
    }

    /** Issues the given definition. It never replaces unfinished work and returns null instead. */
    public static Quest issue(UUID playerId, QuestDefinition definition) {
        if (!REWARDS.contains(definition.reward().itemId())
                || definition.reward().count() > 64)
            throw new IllegalArgumentException("Reward is outside the adapter policy");
        PlayerQuests old = state(playerId);
        // Any active quest blocks issuing, including READY and REWARD_PENDING ones, so a quest
        // must be claimed before a new one is handed out.
        if (old.active() != null) return null;
        QuestInstance q = QuestTransitions.issue(
            UUID.randomUUID(), playerId, definition, System.currentTimeMillis());
        // A failed save throws with a player-facing message instead of returning null, which
        // callers already read as "quest still unfinished".
        if (!persist(playerId, old, new PlayerQuests(q, old.history())))
            throw new IllegalStateException("Не удалось сохранить новое задание. Попробуй позже.");
        return new Quest(q);
    }

    /**
     * COLLECT progress is recomputed from what the player holds right now, VISIT from the current
     * biome; SLAY is left unchanged here and advances only through onKill.
     */
    public static void tickProgress(ServerPlayer player) {
        observeSafely(() -> {
            PlayerQuests old = state(player.getUUID());
            QuestInstance q = old.active();
            if (q == null) return;
            QuestInstance updated = switch (q.definition().type()) {
                case COLLECT -> QuestTransitions.observeInventory(q, countItem(player, q.definition().target()));
                case VISIT -> QuestTransitions.observeVisit(q, SpiritSenses.biomeName(player));
                case SLAY -> q;
            };
            updateObservation(player, old, updated);
        });
    }

    public static void onKill(ServerPlayer player, String mobId) {
        observeSafely(() -> {
            PlayerQuests old = state(player.getUUID());
            if (old.active() == null) return;
            updateObservation(player, old, QuestTransitions.observeKill(old.active(), mobId));
        });
    }

    /**
     * Without a world session nothing runs. Only IllegalStateException and
     * IllegalArgumentException disable observations, and they are logged once per session; any
     * other exception reaches the caller.
     */
    private static void observeSafely(Runnable observation) {
        UUID session = WorldStorageContext.sessionId();
        if (session == null || session.equals(failedObservationSession)) return;
        try {
            observation.run();
        } catch (IllegalStateException | IllegalArgumentException e) {
            failedObservationSession = session;
            DraterenChronicles.LOGGER.error(
                "[Drateren: Chronicles] quest observations disabled for this world session; source preserved: {}", e.toString());
        }
    }

    private static void updateObservation(ServerPlayer player, PlayerQuests old, QuestInstance updated) {
        // Returning early on an unchanged quest avoids a ledger save on every tick.
        if (updated.equals(old.active())) return;
        // The hint is spoken only after a successful save and only on the step into READY.
        // old.active() is non-null here because both callers return when it is null.
        if (persist(player.getUUID(), old, new PlayerQuests(updated, old.history()))
                && old.active().status() != QuestStatus.READY && updated.status() == QuestStatus.READY)
            SpiritBubbles.speak(player, "Условия выполнены. Сдать задание: /spirit quest turnin");
    }

    /**
     * expectedQuestId lets QuestTransitions reject a command aimed at an older quest. The current
     * item count is passed so a COLLECT turn-in can check that the items are still held.
     */
    public static ActionResult turnIn(ServerPlayer player, UUID expectedQuestId) {
        PlayerQuests old = state(player.getUUID());
        QuestInstance q = old.active();
        if (q == null) return failure("Нет активного задания. Получить: /spirit quest");
        QuestTransitions.Transition transition = QuestTransitions.turnIn(
            q, player.getUUID(), expectedQuestId, countItem(player, q.definition().target()));
        if (!transition.accepted()) {
            // A rejected transition may still have updated the quest; keep that change.
            if (!transition.quest().equals(q))
                persist(player.getUUID(), old, new PlayerQuests(transition.quest(), old.history()));
            return rejected(transition.outcome());
        }
        // The snapshot is taken before any removal, so every failure path below can put the
        // inventory back exactly as it was.
        var before = snapshotInventory(player);
        try {
            // Only COLLECT quests consume items; removeItems throws if fewer are found, and the
            // catch below restores the snapshot.
            if (q.definition().type() == QuestType.COLLECT)
                removeItems(player, q.definition().target(), q.definition().required());
            if (!persist(player.getUUID(), old, new PlayerQuests(transition.quest(), old.history()))) {
                restoreInventory(player, before); syncInventory(player);
                return failure("Не удалось сохранить сдачу. Предметы оставлены у тебя; попробуй позже.");
            }
        } catch (RuntimeException e) {
            // Restores and resyncs the inventory before rethrowing, so a crash mid-removal never
            // costs the player items.
            restoreInventory(player, before); syncInventory(player); throw e;
        }
        // The display is synced only after the new state is saved.
        syncInventory(player);
        return new ActionResult(true, "Задание сдано. Получить награду: /spirit quest claim");
    }

    public static ActionResult claim(ServerPlayer player, UUID expectedRewardId) {
        PlayerQuests old = state(player.getUUID());
        QuestInstance q = old.active();
        if (q == null) return failure("Нет ожидающей награды. Уже полученные награды повторно не выдаются.");
        QuestTransitions.Transition transition = QuestTransitions.claim(
            q, player.getUUID(), expectedRewardId);
        // A rejected claim changes nothing, unlike turnIn, which may save an updated quest.
        if (!transition.accepted()) return rejected(transition.outcome());
        var reward = q.definition().reward();
        Optional<Holder.Reference<Item>> item = BuiltInRegistries.ITEM.get(
            Identifier.parse(reward.itemId()));
        // The allow-list is checked again at claim time, and the item must still be registered. On
        // failure nothing is saved, so the reward stays pending.
        if (item.isEmpty() || !REWARDS.contains(reward.itemId()))
            return failure("Предмет награды сейчас недоступен. Награда сохранена, сообщи администратору.");
        ItemStack stack = new ItemStack(item.get().value(), reward.count());

        var before = snapshotInventory(player);
        // Planning runs on copies; null means the reward does not fit, and at that point the
        // inventory and ledger are still untouched.
        var planned = planInsertion(player, before, stack);
        if (planned == null)
            return failure("Недостаточно места в инвентаре. Освободи место: награда останется ждать.");
        // The claimed quest moves into history and active becomes null, which is what lets issue()
        // hand out the next quest.
        ArrayList<QuestInstance> history = new ArrayList<>(old.history());
        history.add(transition.quest());
        try {
            // Applies the plan by overwriting every snapshot slot with its planned stack.
            restoreInventory(player, planned);
            if (!persist(player.getUUID(), old, new PlayerQuests(null, history))) {
                restoreInventory(player, before); syncInventory(player);
                return failure("Не удалось сохранить получение. Награда остаётся ждать; попробуй позже.");
            }
        } catch (RuntimeException e) {
            restoreInventory(player, before); syncInventory(player); throw e;
        }
        syncInventory(player);
        DraterenChronicles.LOGGER.info("[Drateren: Chronicles] quest {} reward {} claimed by {}",
            q.id(), q.rewardId(), player.getScoreboardName());
        return new ActionResult(true, "Награда получена: %d× %s. Новое задание: /spirit quest"
            .formatted(reward.count(), stack.getHoverName().getString()));
    }

    private static ActionResult rejected(QuestTransitions.Outcome outcome) {
        // The default branch covers any outcome not listed, with a generic message.
        return failure(switch (outcome) {
            case WRONG_OWNER -> "Это задание принадлежит другому игроку.";
            case STALE_ID -> "Это устаревшее действие. Посмотреть текущее задание: /spirit quest";
            case NOT_READY -> "Условия ещё не выполнены. Для сдачи материалов они должны быть в инвентаре.";
            case ALREADY_TURNED_IN -> "Задание уже сдано. Посмотреть награду: /spirit quest";
            case ALREADY_CLAIMED -> "Эта награда уже получена.";
            default -> "Действие не изменило задание. Посмотреть состояние: /spirit quest";
        });
    }
    private static ActionResult failure(String message) { return new ActionResult(false, message); }

    /**
     * Writes into the shared map first because STORE saves that map. On failure it puts old back
     * if the key existed, or removes the key, so memory matches what is on disk.
     */
    private static boolean persist(UUID owner, PlayerQuests old, PlayerQuests updated) {
        Map<String, PlayerQuests> all = ledger();
        boolean existed = all.containsKey(owner.toString());
        all.put(owner.toString(), updated);
        try { STORE.saveChecked(); return true; }
        catch (IOException | RuntimeException e) { // Restore the previous in-memory entry.
            if (existed) all.put(owner.toString(), old); else all.remove(owner.toString());
            DraterenChronicles.LOGGER.warn("[Drateren: Chronicles] quest state save failed; action rolled back: {}", e.toString());
            return false;
        }
    }

    /**
     * Copies each stack so later shrink or grow calls on live stacks leave the snapshot unchanged.
     */
    private static List<ItemStack> snapshotInventory(ServerPlayer player) {
        ArrayList<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            result.add(player.getInventory().getItem(slot).copy());
        return result;
    }

    /**
     * Copies again on restore so one snapshot, such as claim's before list, can be applied more
     * than once.
     */
    private static void restoreInventory(ServerPlayer player, List<ItemStack> snapshot) {
        for (int slot = 0; slot < snapshot.size(); slot++)
            player.getInventory().setItem(slot, snapshot.get(slot).copy());
    }

    /**
     * Two passes over the non-equipment slots: first top up stacks of the same item and
     * components, then fill empty slots that accept the item. Example: 2 diamonds with one slot
     * holding 63 (max 64) puts 1 into that slot and 1 into the first empty slot. Returns null if
     * anything is left over.
     */
    private static List<ItemStack> planInsertion(
        ServerPlayer player, List<ItemStack> before, ItemStack reward) {
        ArrayList<ItemStack> planned = before.stream().map(ItemStack::copy)
            .collect(Collectors.toCollection(ArrayList::new));
        int remaining = reward.getCount();
        int slots = player.getInventory().getNonEquipmentItems().size();
        for (int i = 0; i < slots && remaining > 0; i++) {
            ItemStack stack = planned.get(i);
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, reward)) continue;
            // Room is the smaller of the stack's and the inventory's limits minus the current
            // count, clamped at zero for overfull stacks.
            int room = Math.max(0, Math.min(
                stack.getMaxStackSize(), player.getInventory().getMaxStackSize(reward)) - stack.getCount());
            int add = Math.min(remaining, room); stack.grow(add); remaining -= add;
        }
        for (int i = 0; i < slots && remaining > 0; i++) {
            if (!planned.get(i).isEmpty() || !player.getInventory().canPlaceItem(i, reward)) continue;
            int add = Math.min(remaining, Math.min(
                reward.getMaxStackSize(), player.getInventory().getMaxStackSize(reward)));
            planned.set(i, reward.copyWithCount(add)); remaining -= add;
        }
        return remaining == 0 ? planned : null;
    }

    /**
     * Marks the inventory changed, then pushes updates through the player's own menu and through
     * any other open container menu.
     */
    private static void syncInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        try {
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
        } catch (RuntimeException e) {
            // The action is already saved; a failed display sync does not undo it.
            DraterenChronicles.LOGGER.warn(
                "[Drateren: Chronicles] inventory display sync failed after quest action: {}", e.toString());
        }
    }

    /**
     * Scans every container slot, armor and offhand included, and matches by item id only.
     */
    private static int countItem(ServerPlayer player, String itemId) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (matches(stack, itemId)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Shrinks live stacks in slot order. If the item runs out it throws after a partial removal,
     * which the caller undoes from its snapshot.
     */
    private static void removeItems(ServerPlayer player, String itemId, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!matches(stack, itemId)) continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
        if (remaining != 0) throw new IllegalStateException("Inventory changed during quest hand-in");
    }

    private static boolean matches(ItemStack stack, String itemId) {
        // Compares the registry key string, such as "minecraft:coal", so item components are
        // ignored.
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId);
    }

    /**
     * "minecraft:iron_ingot" becomes "iron ingot"; with no colon, indexOf returns -1 and the whole
     * id is kept.
     */
    private static String pretty(String id) { return id.substring(id.indexOf(':') + 1).replace('_', ' '); }
    private SpiritQuests() {}
}
