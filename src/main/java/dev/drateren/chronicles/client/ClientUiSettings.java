package dev.drateren.chronicles.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.drateren.chronicles.ai.SpiritSpeechPreferences;
import dev.drateren.chronicles.net.SpiritSpeechPreferencesC2SPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Local UI preferences, kept in memory and written to the config directory when the settings page
 * closes. The automatic-speech pair also lives on the server, so this class sends it there whenever
 * it changes and on every join.
 */
final class ClientUiSettings {
    private static final String FILE_NAME = "drateren-chronicles-client.json";
    /**
     * Pretty printed so the file is readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** The interval default matches SpiritSpeechPreferences.DEFAULT_INTERVAL_MINUTES on the server. */
    static final Preferences DEFAULTS = new Preferences(1.0D, 1.0D, 1.0D, true, true, SpiritSpeechPreferences.DEFAULT_INTERVAL_MINUTES, 0.5D, 0.0D);

    /**
     * Replaced as a whole record, never changed in place, so a snapshot() holds one consistent
     * set.
     */
    private static Preferences current = DEFAULTS;
    /** Set by every change and cleared by a successful write, so flush only writes after changes. */
    private static boolean dirty;
    private static boolean saveFailed;
    private static boolean registered;

    /**
     * Every value is clamped to its slider range, both for the settings page and for a hand-edited
     * file.
     */
    record Preferences(
            double journalScale,
            double speechScale,
            double speechOpacity,
            boolean speechVisible,
            boolean automaticRemarksEnabled,
            int minIntervalMinutes,
            double speechHorizontal,
            double speechVertical
    ) {
        Preferences {
            journalScale = Math.clamp(journalScale, 0.65D, 1.15D);
            speechScale = Math.clamp(speechScale, 0.65D, 1.25D);
            speechOpacity = Math.clamp(speechOpacity, 0.25D, 1.0D);
            // The payload constructor throws outside 2..30, so the clamp also keeps sending safe.
            minIntervalMinutes = Math.clamp(minIntervalMinutes, 2, 30);
            speechHorizontal = Math.clamp(speechHorizontal, 0.0D, 1.0D);
            speechVertical = Math.clamp(speechVertical, 0.0D, 1.0D);
        }
    }

    private ClientUiSettings() {
    }

    static void register() {
        if (registered) return;
        registered = true;
        // Read once; later changes live in memory until flush().
        current = read(file());
        // The server keeps its own copy of the speech pair, so each join sends the local one.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> send(speechChange(null, current)));
    }

    /** Read every frame, so it never touches the disk. */
    static Preferences snapshot() {
        return current;
    }

    static void update(Preferences next) {
        Preferences previous = current;
        // Records compare by value, so setting the same values neither marks dirty nor sends.
        if (next.equals(previous)) return;
        current = next;
        dirty = true;
        // Sent before any write, so the server gets the pair even if a later flush() fails.
        send(speechChange(previous, next));
    }

    static void setJournalScale(double scale) {
        Preferences p = current;
        // Only journalScale changes; the constructor clamps it, so 2.0 becomes 1.15.
        update(new Preferences(scale, p.speechScale(), p.speechOpacity(), p.speechVisible(),
                p.automaticRemarksEnabled(), p.minIntervalMinutes(), p.speechHorizontal(), p.speechVertical()));
    }

    static void reset() {
        update(DEFAULTS);
    }

    /** Writes only after a change; a failed write stays dirty and is tried again on the next flush. */
    static void flush() {
        if (!dirty) return;
        try {
            write(file(), current);
            // Cleared only after the write returns, so a failed write is retried.
            dirty = false;
            saveFailed = false;
        } catch (IOException | RuntimeException failure) {
            saveFailed = true;
        }
    }

    /** True while the last write failed, so the settings page can say the values are not saved. */
    static boolean saveFailed() {
        return saveFailed;
    }

    /**
     * The payload to send when the speech pair differs from previous (null: the server has no copy
     * yet), else null. automaticRemarksEnabled goes on the wire as automaticEnabled.
     */
    static SpiritSpeechPreferencesC2SPayload speechChange(Preferences previous, Preferences next) {
        // Only the speech pair counts; a change of scale, opacity or position alone sends nothing.
        if (previous != null && previous.automaticRemarksEnabled() == next.automaticRemarksEnabled()
                && previous.minIntervalMinutes() == next.minIntervalMinutes()) {
            return null;
        }
        return new SpiritSpeechPreferencesC2SPayload(next.automaticRemarksEnabled(), next.minIntervalMinutes());
    }

    private static void send(SpiritSpeechPreferencesC2SPayload payload) {
        // Before joining, or on a server without the channel, the change is dropped; the next join
        // sends the current pair.
        if (payload != null && ClientPlayNetworking.canSend(SpiritSpeechPreferencesC2SPayload.TYPE)) {
            ClientPlayNetworking.send(payload);
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /** A missing or unreadable file gives the defaults; the record clamps whatever is read. */
    static Preferences read(Path file) {
        if (!Files.exists(file)) return DEFAULTS;
        try {
            Preferences loaded = GSON.fromJson(Files.readString(file), Preferences.class);
            // fromJson returns null for an empty file.
            return loaded == null ? DEFAULTS : loaded;
        } catch (IOException | JsonParseException failure) {
            return DEFAULTS;
        }
    }

    static void write(Path file, Preferences preferences) throws IOException {
        // The config directory may not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(preferences));
    }
}
