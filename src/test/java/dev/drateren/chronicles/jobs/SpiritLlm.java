package dev.drateren.chronicles.jobs;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.SpiritConfig;
import dev.drateren.chronicles.ai.llm.LlmProviders;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import standin.llm.LlmStandIn;

/** The LLM stand-in, the config file that points the mod at it, and what the player sees of the spirit. */
final class SpiritLlm implements AutoCloseable {
    final LlmStandIn llm;

    SpiritLlm(String... replies) throws IOException {
        llm = new LlmStandIn(0, List.of(replies));
        llm.start();
    }

    /** The custom OpenAI-compatible backend on the stand-in plus the given settings (JSON members). */
    void custom(String settings) {
        // settings must be empty or begin with a comma, because they are appended after the custom
        // object.
        config("{\"custom\":{\"baseUrl\":\"http://127.0.0.1:" + llm.port() + "/v1\",\"model\":\"m\"}" + settings + "}");
    }

    /** Writes the config file (after ModHost.start, so into the game dir the host set) and rereads it. */
    static void config(String json) {
        try {
            Files.writeString(file(), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Both resets are needed so the next request builds its provider from the new file.
        SpiritConfig.reset();
        LlmProviders.reset();
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles.json");
    }

    /** The text of the journal's Talk tab (the journal is opened, or switched, to it). */
    static List<String> talk(ModHost host) {
        // Opens the journal only when no screen is showing. The click is followed by a tick only
        // if Talk was found.
        if (host.client.gui.screen() == null) {
            host.client.pressKey(71);
            host.tick(1);
        }
        if (host.client.click("Talk")) host.tick(1);
        return host.client.screenText();
    }

    static boolean talkHas(ModHost host, String text) {
        return talk(host).stream().anyMatch(line -> line.contains(text));
    }

    static boolean hudHas(ModHost host, String text) {
        return host.client.hudText().stream().anyMatch(line -> line.contains(text));
    }

    @Override
    public void close() throws IOException {
        llm.stop();
        // Removing the config lets later tests start without one.
        Files.deleteIfExists(file());
        SpiritConfig.reset();
        LlmProviders.reset();
    }
}
