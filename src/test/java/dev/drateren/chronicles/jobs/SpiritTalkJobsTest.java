package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.SpiritLlm.talkHas;
import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.net.SpiritChatC2SPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.PlayPayloadHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5-J9: asking the spirit, answered through the LLM stand-in, and the limits on asking. */
class SpiritTalkJobsTest {
    @TempDir Path world;

    /**
     * Returns only the chat lines broadcast for this one line, by slicing the player's messages
     * from the count taken before sending; the spirit's answer is not among them, because it goes
     * to the journal's talk log.
     */
    private static List<String> ask(ModHost host, String line) {
        int before = host.player.chatMessages.size();
        host.player.connection.handleChat(line);
        return ModHost.text(host.player.chatMessages.subList(before, host.player.chatMessages.size()));
    }

    @Test
    void atSpiritInChatIsAnsweredInTheJournalAndRemembered() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Алмазы лежат глубоко.", "Золото в бесплодных землях.");
             ModHost host = ModHost.start(world)) {
            llm.custom(",\"cooldownMs\":0");
            // The tag is matched in any case (upper here, lower in the next question), and the
            // line itself is still broadcast unchanged under the player's name.
            assertEquals(List.of("<Alex> @SPIRIT где алмазы?"), ask(host, "@SPIRIT где алмазы?"), "still public");
            host.tickUntil(() -> talkHas(host, "Светлячок: Алмазы лежат глубоко."));
            ask(host, "@spirit а золото?");
            host.tickUntil(() -> talkHas(host, "Светлячок: Золото в бесплодных землях."));
            assertTrue(llm.llm.requests.get(1).contains("Алмазы лежат глубоко."), "the last turn is in the next prompt");
        }
        assertTrue(Files.readString(world.resolve("drateren-chronicles/memory.json")).contains("где алмазы?"));
    }

    @Test
    void askingWhileBusyInCooldownOrOverTheHourlyLimitGetsTheSpiritsExcuse() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Первый ответ."); ModHost host = ModHost.start(world)) {
            // Trace with a limit of 2: "раз" is the first model turn; "два" arrives before its
            // answer and gets the busy excuse; "три" meets the 60 s cooldown; "четыре" is the
            // second turn, answered by the fake's echo; "пять" would be a third within the hour
            // and is refused, so only 2 requests are made.
            llm.custom(",\"cooldownMs\":0,\"maxTurnsPerHour\":2");
            ask(host, "@spirit раз");
            ask(host, "@spirit два");
            host.tickUntil(() -> talkHas(host, "Первый ответ."));
            assertTrue(talkHas(host, "Я ещё обдумываю предыдущий вопрос"));
            llm.custom(",\"cooldownMs\":60000,\"maxTurnsPerHour\":2");
            ask(host, "@spirit три");
            host.tick(2);
            assertTrue(talkHas(host, "Дай мне несколько секунд"), "limits are read live from the config");
            llm.custom(",\"cooldownMs\":0,\"maxTurnsPerHour\":2");
            ask(host, "@spirit четыре");
            host.tickUntil(() -> talkHas(host, "I hear you: четыре"));
            ask(host, "@spirit пять");
            host.tick(2);
            assertTrue(talkHas(host, "лимит разговоров за час исчерпан"));
            assertEquals(2, llm.llm.requests.size(), "refused questions never reach the model");
        }
    }

    @Test
    void theTalkTabSendsTheTypedLineAndShowsTheAnswer() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Всё спокойно."); ModHost host = ModHost.start(world)) {
            llm.custom(",\"cooldownMs\":0");
            SpiritLlm.talk(host);
            // The line is typed with spaces around it, and the echoed "You:" line shows they are
            // trimmed; 257 is the Enter key code.
            host.client.type("  как дела, Rex?  ");
            host.client.pressKey(257);
            assertTrue(talkHas(host, "You: как дела, Rex?"), "letters are typed; Enter sends the whole line");
            host.tickUntil(() -> talkHas(host, "Светлячок: Всё спокойно."));
            // Sent straight as the client payload, bypassing the box: 301 letters are dropped,
            // while 300 letters wrapped in two spaces (302 characters) pass and the request holds
            // exactly the 300 letters, so trimming comes before the length check.
            ClientPlayNetworking.send(new SpiritChatC2SPayload("я".repeat(301)));
            ClientPlayNetworking.send(new SpiritChatC2SPayload(" " + "ё".repeat(300) + " "));
            host.tickUntil(() -> talkHas(host, "I hear you:"));
            assertEquals(2, llm.llm.requests.size(), "the server drops a line over 300 characters");
            assertTrue(llm.llm.requests.get(1).contains("\"content\":\"" + "ё".repeat(300) + "\""));
            // Removing the server receiver imitates a server without the spirit channel; the
            // finally block puts the same handler back so the later steps still reach it.
            PlayPayloadHandler<?> chat = ServerPlayNetworking.unregisterGlobalReceiver(SpiritChatC2SPayload.TYPE);
            try {
                host.client.type("эй");
                host.client.pressKey(257);
                assertTrue(talkHas(host, "Spirit: This server can't pass messages to the spirit."));
                assertTrue(host.client.screenText().contains("эй"), "the text stays in the box");
            } finally {
                ServerPlayNetworking.registerGlobalReceiver(SpiritChatC2SPayload.TYPE, (PlayPayloadHandler<SpiritChatC2SPayload>) chat);
            }
            // A small window makes the history longer than the view, so 265 (up) and 264 (down)
            // have something to scroll through; the size is restored afterwards.
            host.client.resize(300, 240);
            List<String> newest = host.client.screenText();
            host.client.pressKey(265);
            assertNotEquals(newest, host.client.screenText(), "the up arrow scrolls back through the history");
            host.client.pressKey(264);
            assertEquals(newest, host.client.screenText());
            host.client.resize(854, 480);
        }
    }

    @Test
    void guideCommandThinksThenSuggestsOneStep() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Осмотри башню на западе."); ModHost host = ModHost.start(world)) {
            llm.custom("");
            assertEquals(List.of("Дух думает над советом…"), host.command("spirit guide"));
            host.tickUntil(() -> talkHas(host, "Осмотри башню на западе."));
            assertTrue(llm.llm.requests.get(0).contains("совета, куда отправиться"));
        }
    }

    @Test
    void operatorsListTheProvidersAndTestTheModelOthersCannot() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Ответ совы."); ModHost host = ModHost.start(world)) {
            SpiritLlm.config("{\"provider\":\"ollama\",\"ollama\":{\"baseUrl\":\"http://127.0.0.1:" + llm.llm.port() + "\"}}");
            assertEquals(List.of("Настроены: [ollama]; активен: ollama (SPIRIT_PROVIDER)"), host.command("spirit admin providers"));
            assertEquals(List.of("…дух думает…"), host.command("spirit admin test как скрафтить факел?"));
            host.tickUntil(() -> ModHost.text(host.player.chatMessages).contains("✦ Дух: Ответ совы."));
            assertTrue(llm.llm.requests.get(0).contains("мудрая и неспешная"), "the owl answers");
            // Dropping the player to permission level 0 hides the admin output, so the provider
            // list is for operators only.
            host.server.getPlayerList().setPermissionLevel(host.player.getUUID(), 0);
            assertFalse(host.command("spirit admin providers").stream().anyMatch(line -> line.contains("Настроены")));
        }
    }

    @Test
    void theBackendIsChosenInTheConfigAndAFailedCallFreesTheSpirit() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Я проснулся."); ModHost host = ModHost.start(world)) {
            assertEquals(List.of("Настроены: []; активен: нет (SPIRIT_PROVIDER)"), host.command("spirit admin providers"));
            ask(host, "@spirit ты тут?");
            host.tick(2);
            assertTrue(talkHas(host, "…дух спит. (LLM-провайдер не настроен)"));
            // The custom backend at port 1 on the loopback address is expected to fail; after the
            // failure excuse, the next question is still answered rather than refused as busy.
            SpiritLlm.config("{\"cooldownMs\":0,\"custom\":{\"baseUrl\":\"http://127.0.0.1:1/v1\",\"model\":\"m\"}}");
            assertEquals(List.of("Настроены: [custom]; активен: custom (SPIRIT_PROVIDER)"), host.command("spirit admin providers"));
            ask(host, "@spirit ты тут?");
            host.tickUntil(() -> talkHas(host, "…дух улетел за мыслями и не вернулся."));
            llm.custom(",\"cooldownMs\":0");
            ask(host, "@spirit а теперь?");
            host.tickUntil(() -> talkHas(host, "Я проснулся."));
        }
    }
}
