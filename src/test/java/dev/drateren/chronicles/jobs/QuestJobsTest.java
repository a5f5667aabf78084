package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.JobSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.SpiritConfig;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.llm.LlmProviders;
import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.llm.LlmStandIn;

/** J14-J17: the spirit's quests by command, by tracked progress and in the journal's Tasks tab. */
class QuestJobsTest {
    /**
     * Each test gets its own world, so its ledger starts empty.
     */
    @TempDir Path world;

    private Path ledger() {
        // The ledger lives inside the world folder, unlike the config file, so tests never share
        // quest state.
        return world.resolve("drateren-chronicles/quest-ledger.json");
    }

    /** A quest as the spirit or a story hands it out; the spawn lies in snowy plains. */
    private static void give(ModHost h, QuestType type, String target, int need) {
        // Every quest made here rewards 2 diamonds, which the claim checks count.
        SpiritQuests.issue(h.player.getUUID(), new QuestDefinition("test:" + target, 1, type, target, need,
                new RewardDefinition("minecraft:diamond", 2)));
    }

    /** A folder in the ledger's place makes every save fail. */
    private void block(boolean on) throws IOException {
        // Precondition: on needs the ledger to exist as a file, and off needs the blocked folder
        // left by an earlier on. On deletes the ledger and creates ledger/blocked, so the ledger
        // path becomes a folder that is not empty. Off deletes blocked first, because a folder
        // that is not empty cannot be deleted, then the emptied ledger folder.
        Path blocked = ledger().resolve("blocked");
        Files.delete(on ? ledger() : blocked);
        if (on) Files.createDirectories(blocked);
        else Files.delete(ledger());
    }

    private static void fill(ModHost h) {
        // 36 slots of full coal stacks leave no room; freeing any one slot is enough for the 2
        // diamonds.
        for (int i = 0; i < 36; i++) h.player.getInventory().setItem(i, new ItemStack(Items.COAL, 64));
    }

    @Test
    void questCommandIssuesSavesShowsAndAnnouncesAQuest() throws Exception {
        LlmStandIn llm = new LlmStandIn(0, List.of("Принеси дары, путник!"));
        llm.start();
        Path config = null;
        try (ModHost h = ModHost.start(world)) {
            // The game folder (and so the config folder) is set by the first start in the JVM.
            config = FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles.json");
            Files.writeString(config, "{\"provider\":\"custom\",\"custom\":{\"baseUrl\":\"http://127.0.0.1:"
                    + llm.port() + "/v1\",\"model\":\"stand-in\"}}");
            SpiritConfig.reset();
            LlmProviders.reset();
            String issued = h.command("spirit quest").getFirst();
            assertTrue(issued.startsWith("Новое задание от духа: "), issued);
            assertTrue(Files.readString(ledger()).contains("\"status\":\"ACTIVE\""));
            // substring(23) drops the 23-character prefix: Новое (5), space, задание (7), space,
            // от (2), space, духа: (5), space.
            String quest = issued.lines().findFirst().orElseThrow().substring(23);
            // The same quest again; its progress may have moved on if the player already stands where it asks.
            String again = h.command("spirit quest").getFirst();
            // Both replies are cut at their last space-and-parenthesis, so only the quest wording
            // is compared, not its progress count.
            assertEquals("Задание: " + quest.substring(0, quest.lastIndexOf(" (")), again.substring(0, again.lastIndexOf(" (")));
            journal(h, "Talk");
            await(h, "Принеси дары, путник!");
        } finally {
            if (config != null) Files.deleteIfExists(config);
            SpiritConfig.reset();
            LlmProviders.reset();
            llm.stop();
        }
    }

    @Test
    void turnInTakesTheItemsAndClaimDeliversTheRewardWhenItFits() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            var inventory = h.player.getInventory();
            give(h, QuestType.COLLECT, "minecraft:apple", 3);
            // With no apples held, turnin refuses and says the items must be in the inventory.
            assertEquals(List.of("Условия ещё не выполнены. Для сдачи материалов они должны быть в инвентаре."),
                    h.command("spirit quest turnin"));
            inventory.setItem(0, new ItemStack(Items.APPLE, 5));
            assertEquals(List.of("Задание сдано. Получить награду: /spirit quest claim"), h.command("spirit quest turnin"));
            // Five apples held, three taken: two remain.
            assertEquals(2, inventory.countItem(Items.APPLE));
            // A second turnin is refused because the quest is already turned in.
            assertEquals(List.of("Задание уже сдано. Посмотреть награду: /spirit quest"), h.command("spirit quest turnin"));
            fill(h);
            assertEquals(List.of("Недостаточно места в инвентаре. Освободи место: награда останется ждать."),
                    h.command("spirit quest claim"));
            // A claim with an unknown UUID is treated as an outdated action, while x is not a UUID
            // at all and gets the wrong-id reply.
            assertEquals(List.of("Это устаревшее действие. Посмотреть текущее задание: /spirit quest"),
                    h.command("spirit quest claim " + UUID.randomUUID()));
            assertEquals(List.of("Неверный ID действия. Актуальный ID: /spirit quest"), h.command("spirit quest claim x"));
            // Freeing slot 7 makes room, so the 2 diamonds fit.
            inventory.setItem(7, ItemStack.EMPTY);
            assertEquals(List.of("Награда получена: 2× Diamond. Новое задание: /spirit quest"), h.command("spirit quest claim"));
            assertEquals(2, inventory.countItem(Items.DIAMOND));
            // The claimed quest has moved into the ledger's history.
            assertTrue(Files.readString(ledger()).contains("\"history\":[{"));
            assertEquals(List.of("Нет активного задания или ожидающей награды. Получить задание: /spirit quest"),
                    h.command("spirit quest claim"));
        }
    }

    @Test
    void aFailedSaveGivesTheItemsBackAndKeepsTheRewardWaiting() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            give(h, QuestType.COLLECT, "minecraft:apple", 3);
            h.player.getInventory().setItem(0, new ItemStack(Items.APPLE, 3));
            block(true);
            // With the save failing, turnin leaves all three apples in place.
            assertEquals(List.of("Не удалось сохранить сдачу. Предметы оставлены у тебя; попробуй позже."),
                    h.command("spirit quest turnin"));
            assertEquals(3, h.player.getInventory().countItem(Items.APPLE));
            block(false);
            // Saving works again, and this turnin writes the ledger file, which the next
            // block(true) needs.
            h.command("spirit quest turnin");
            block(true);
            assertEquals(List.of("Не удалось сохранить получение. Награда остаётся ждать; попробуй позже."),
                    h.command("spirit quest claim"));
            // The failed claim hands nothing out.
            assertEquals(0, h.player.getInventory().countItem(Items.DIAMOND));
            block(false);
        }
    }

    @Test
    void progressFollowsTheBiomeAndKillsAndTheSpiritSaysWhenReady() {
        try (ModHost h = ModHost.start(world)) {
            give(h, QuestType.VISIT, "minecraft:snowy_plains", 1);
            // The spawn lies in snowy plains, so ticks alone complete the visit.
            h.tick(100);
            journal(h, "Talk");
            await(h, "Условия выполнены. Сдать задание: /spirit quest turnin");
            h.command("spirit quest turnin");
            h.command("spirit quest claim");
            give(h, QuestType.SLAY, "minecraft:zombie", 2);
            for (var type : List.of(EntityType.ZOMBIE, EntityType.SKELETON)) {
                // A zombie and a skeleton are each dealt 100 damage, but only the zombie matches
                // the target, giving 1/2.
                spawn(h, type, 3, 0).hurtServer(h.player.level(), DamageSource.playerAttack(h.player), 100);
            }
            assertEquals(List.of("Задание: победить 2× zombie (1/2)\nЗадание выполняется."), h.command("spirit quest"));
        }
    }

    @Test
    void tasksTabHandsOverClaimsTakesAndListsTheHistory() {
        try (ModHost h = ModHost.start(world)) {
            var inventory = h.player.getInventory();
            give(h, QuestType.COLLECT, "minecraft:apple", 3);
            inventory.setItem(0, new ItemStack(Items.APPLE, 3));
            journal(h, "Tasks");
            await(h, "Gather 3 × Apple|Progress: 3/3|Status: ready to turn in|Reward: 2 × Diamond|"
                    + "Turning in takes 3 × Apple from your inventory.");
            inventory.setItem(0, ItemStack.EMPTY);
            // The apples are gone, so Hand over is refused and the page shows progress 0/3.
            act(h, "Hand over", "Progress: 0/3|Status: in progress", "The task isn't complete yet.");
            inventory.setItem(0, new ItemStack(Items.APPLE, 3));
            // The page's next periodic refresh shows the button; a click at once would be sent some
            // 200 ms later, in step with the refresh after it, whose "Loading…" hides the notice.
            await(h, "Status: ready to turn in");
            act(h, "Hand over", "Status: reward waiting", "Task turned in.");
            assertEquals(0, inventory.countItem(Items.APPLE));
            fill(h);
            act(h, "Claim reward", "Your inventory is full. Make room and try again.");
            inventory.setItem(7, ItemStack.EMPTY);
            act(h, "Claim reward", "Reward claimed.");
            assertEquals(2, inventory.countItem(Items.DIAMOND));
            // History lists the one completed task, marked reward received.
            click(h, "History");
            await(h, "Completed tasks: 1|Gather 3 × Apple|Progress: 3/3|Status: reward received");
            click(h, "Current");
            // From the Current view a new task can be taken, and it becomes the active quest.
            act(h, "Take a task", "Task accepted.");
            assertNotNull(SpiritQuests.active(h.player.getUUID()));
        }
    }

    @Test
    void anUnreadableLedgerIsKeptAndTrackingStaysOffForTheSession() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            give(h, QuestType.COLLECT, "minecraft:apple", 3);
        }
        // After the first host closes, the ledger holds the issued quest.
        String saved = Files.readString(ledger());
        Files.writeString(ledger(), "{broken");
        try (ModHost h = ModHost.start(world)) {
            h.player.getInventory().setItem(0, new ItemStack(Items.APPLE, 3));
            // Enough ticks for tracking to count the apples, if it were running.
            h.tick(100);
            assertEquals(List.of("Не удалось прочитать или сохранить задания. Данные сохранены для восстановления; "
                    + "сообщи администратору."), h.command("spirit quest"));
            journal(h, "Tasks");
            await(h, "The journal is unavailable right now. Try again later.");
            // The unreadable file is left exactly as it was.
            assertEquals("{broken", Files.readString(ledger()));
            Files.writeString(ledger(), saved);
            // After the file is restored, the command reads the quest again, but progress stays
            // 0/3 with 3 apples held, since tracking is off for the rest of this session.
            assertEquals(List.of("Задание: принести 3× apple (0/3)\nЗадание выполняется."), h.command("spirit quest"));
        }
        try (ModHost h = ModHost.start(world)) {
            h.player.getInventory().setItem(0, new ItemStack(Items.APPLE, 3));
            // A new session reads the restored ledger and tracks again, so the same apples count
            // as 3/3.
            assertEquals(List.of("Задание: принести 3× apple (3/3)\nМожно сдать: /spirit quest turnin"),
                    h.command("spirit quest"));
        }
    }
}
