/*
 * Checks the persona command and the saved choice, the model layers and tint the client renderer
 * records, and the two ways the spirit's words reach the player. With the speech channel they
 * appear on a HUD card; without it they appear as name-tag lines over the spirit. Tests use
 * ModHost's client for keys, clicks and screen or HUD text, and the SpiritLlm helpers for the LLM
 * server and the Talk tab. Key 71 is G, which opens the journal.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.SpiritLlm.hudHas;
import static dev.drateren.chronicles.jobs.SpiritLlm.talkHas;
import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.compat.LegacyCompatibility;
import dev.drateren.chronicles.entity.SpiritEntity;
import dev.drateren.chronicles.net.SpiritSpeechS2CPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.PlayPayloadHandler;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.SubmitNodeCollector.Recording;
import net.minecraft.client.renderer.entity.EntityRenderers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3, J4, J13: the spirit's persona, how the client draws it, and how its words reach the screen. */
class SpiritPresenceJobsTest {
    @TempDir Path world;

    /**
     * Returns the first live spirit, and throws if there is none, which fails the test.
     */
    private static SpiritEntity spirit(ModHost host) {
        return StreamSupport.stream(host.player.level().getAllEntities().spliterator(), false)
                .filter(e -> e instanceof SpiritEntity && e.isAlive()).map(SpiritEntity.class::cast).findFirst().orElseThrow();
    }

    /**
     * Renders the current spirit into a Recording, whose models and nameTags lists the tests read.
     */
    private static Recording draw(ModHost host) {
        return EntityRenderers.render(spirit(host), 0);
    }

    @Test
    void personaCommandShowsSavesAndRecoloursTheSpirit() {
        try (ModHost host = ModHost.start(world)) {
            assertTrue(host.command("spirit persona").get(0).startsWith("Твой дух: Светлячок (firefly). Варианты: "));
            assertTrue(host.command("spirit persona owl").get(0).startsWith("Дух сменил облик: Сова. Я буду рядом"));
            // The owl persona changes the spirit's colour to 0xB89FFF straight away.
            assertEquals(0xB89FFF, spirit(host).spiritColor());
            assertTrue(talkHas(host, "Сова: Я буду рядом, пока ты ищешь свой путь."));
            assertEquals(List.of("Нет такой персоны: dragon"), host.command("spirit persona dragon"));
        }
        // A restart still reports owl, so the persona is saved with the world.
        try (ModHost host = ModHost.start(world)) {
            assertTrue(host.command("spirit persona").get(0).startsWith("Твой дух: Сова (owl)"));
        }
    }

    @Test
    void theSpiritIsDrawnAsClothLayersWithGlowingEyesInThePersonaColour() {
        try (ModHost host = ModHost.start(world)) {
            host.command("spirit persona fox");
            Recording drawn = draw(host);
            assertEquals(5, drawn.models.size(), "cloth, lining, patches, stitches, eyes");
            // The fifth model, the eyes, is tinted with the fox colour at full alpha. 15728880 is
            // Minecraft's packed full-bright light value, which makes the eyes glow whatever the
            // surroundings.
            assertEquals(0xFFFFA040, drawn.models.get(4).tintColor());
            assertEquals(15728880, drawn.models.get(4).lightCoords());
            // No name tags are drawn while the spirit has nothing to say.
            assertEquals(List.of(), drawn.nameTags);
            // The legacy spirit type also has a renderer.
            assertTrue(EntityRenderers.hasRenderer(LegacyCompatibility.legacySpiritType()));
        }
    }

    @Test
    void aClientWithoutTheSpeechChannelGetsTheWordsAsABubbleOfSixLines() throws Exception {
        // The reply repeats one word 200 times, far more than six lines can hold.
        try (SpiritLlm llm = new SpiritLlm("слово ".repeat(200)); ModHost host = ModHost.start(world)) {
            // Removing the client's speech receiver takes away the speech channel. The old handler
            // is kept so finally can restore it for later tests.
            PlayPayloadHandler<?> speech = ClientPlayNetworking.unregisterGlobalReceiver(SpiritSpeechS2CPayload.TYPE);
            try {
                llm.custom("");
                host.player.connection.handleChat("@spirit расскажи длинно");
                host.tickUntil(() -> draw(host).nameTags.toString().contains("слово"));
            } finally {
                ClientPlayNetworking.registerGlobalReceiver(SpiritSpeechS2CPayload.TYPE, (PlayPayloadHandler<SpiritSpeechS2CPayload>) speech);
            }
            List<String> lines = draw(host).nameTags;
            // The speech is cut to six lines, the last one ending in an ellipsis, and none of it
            // reaches the HUD card.
            assertEquals(6, lines.size());
            assertTrue(lines.get(5).endsWith("…"));
            assertFalse(hudHas(host, "слово"));
        }
    }

    @Test
    void theSpeechCardShowsOnTheHudButNotUnderTheTalkTabOrWithSpeechOff() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            // The join line reaches the HUD together with the persona name and the journal key
            // hint.
            host.tickUntil(() -> hudHas(host, "Я рядом."));
            assertTrue(hudHas(host, "Светлячок") && hudHas(host, "Press G to open the journal"));
            host.client.pressKey(71);
            host.tick(1);
            assertFalse(hudHas(host, "Я рядом."), "hidden under a screen");
            host.client.click("Journal settings");
            host.client.click("Show spirit speech: On");
            host.tick(1);
            host.client.click("Show spirit speech: Off");
            // Speech is switched from On to Off and saved with Done, and the Talk tab is opened
            // before summoning. After the screen closes and a short sleep lets late messages
            // arrive, the summon's join line must not be on the HUD.
            host.client.click("Done");
            host.client.click("Talk");
            host.command("spirit summon");
            host.client.closeScreen();
            host.tick(1);
            Thread.sleep(200);
            assertFalse(hudHas(host, "Я"), "speech off dropped the join line; the Talk tab queues nothing");
            host.client.pressKey(71);
            host.tick(1);
            // A persona change made while the journal is open shows its line and the new persona
            // name on the HUD once the screen closes.
            host.command("spirit persona fox");
            host.client.closeScreen();
            host.tickUntil(() -> hudHas(host, "Ну что, пойдём искать приключения?") && hudHas(host, "Лиса"));
        } finally {
            // Deletes the client settings file so speech-off does not carry over into other tests.
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles-client.json"));
        }
    }
}
