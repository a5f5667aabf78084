/*
 * Keeps each player's automatic-speech switch and minimum interval in a JSON store keyed by UUID
 * string and tied to the current world id. Client packets are queued in PENDING and written at the
 * end of a tick, at most once per 200 ms per player; while queued they override the stored values
 * in eligibility checks. reserveAutomatic stamps the last automatic time, and each preference
 * change bumps a revision that deliveryAllowed compares, so a change between reservation and
 * delivery cancels it. Unreadable or mismatched records make every check answer quiet or false.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.net.SpiritSpeechPreferencesC2SPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** Server-owned automatic-speech preferences with eligibility reserved before sending. */
public final class SpiritSpeechPreferences {
    public static final int DEFAULT_INTERVAL_MINUTES = 10;
    private static final Preferences DEFAULT =
            new Preferences(true, DEFAULT_INTERVAL_MINUTES);
    private static final Preferences QUIET =
            new Preferences(false, DEFAULT_INTERVAL_MINUTES);
    private static final JsonStore<Map<String, Saved>> STORE =
            new JsonStore<>("speech-preferences.json", new TypeToken<>() { });
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * System.nanoTime of each player's last write attempt, used to space retries.
     */
    private static final Map<UUID, Long> LAST_APPLIED = new HashMap<>();
    private static boolean registered;

    /**
     * Intervals are whole minutes from 2 to 30 inclusive; anything else throws, including values
     * from a client packet, before they are queued.
     */
    public record Preferences(boolean automaticEnabled, int minIntervalMinutes) {
        public Preferences {
            if (minIntervalMinutes < 2 || minIntervalMinutes > 30) {
                throw new IllegalArgumentException("Automatic interval bounds");
            }
        }
    }

    /**
     * lastAutomaticAt is -1 for never, and revision counts preference changes starting at 0.
     */
    private record Saved(
            UUID worldId,
            UUID ownerId,
            Preferences preferences,
            long lastAutomaticAt,
            long revision
    ) {
        private Saved {
            Objects.requireNonNull(worldId);
            Objects.requireNonNull(ownerId);
            Objects.requireNonNull(preferences);
            if (lastAutomaticAt < -1 || revision < 0) {
                throw new IllegalArgumentException("Invalid automatic speech record");
            }
        }
    }

    private SpiritSpeechPreferences() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        PayloadTypeRegistry.serverboundPlay()
                .register(SpiritSpeechPreferencesC2SPayload.TYPE, SpiritSpeechPreferencesC2SPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(
                SpiritSpeechPreferencesC2SPayload.TYPE,
                (payload, context) -> context.server().execute(() -> {
                    ServerPlayer actor = context.player();
                    // The packet is dropped if the sender is no longer the same player object in
                    // the list or its connection stopped accepting messages.
                    if (context.server().getPlayerList().getPlayer(actor.getUUID()) != actor
                            || !actor.connection.isAcceptingMessages()) {
                        return;
                    }
                    // The session id ties the queued change to this world opening, so effective
                    // and applyPending ignore it after a reopen or once stopping has begun.
                    PENDING.put(actor.getUUID(), new Pending(
                            actor,
                            WorldStorageContext.sessionId(),
                            new Preferences(
                            payload.automaticEnabled(),
                            payload.minIntervalMinutes())));
                }));
        ServerTickEvents.END_SERVER_TICK.register(SpiritSpeechPreferences::applyPending);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            PENDING.remove(handler.player.getUUID());
            LAST_APPLIED.remove(handler.player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            PENDING.clear();
            LAST_APPLIED.clear();
        });
    }

    /** Persisted preference; unreadable persisted data yields quiet preferences. */
    public static Preferences current(UUID owner) {
        try {
            return saved(owner).preferences();
        } catch (RuntimeException unverifiableState) {
            // Quiet means automatic speech off with the default interval; queued changes are not
            // consulted here.
            return QUIET;
        }
    }

    public static boolean update(
            ServerPlayer actor,
            boolean automaticEnabled,
            int minIntervalMinutes) {
        if (!actor.level().getServer().isSameThread()) {
            throw new IllegalStateException("Speech preferences require the server thread");
        }
        // Preferences is built outside updateActor's try, so an out-of-range interval throws to
        // the caller instead of returning false.
        return updateActor(actor.getUUID(), new Preferences(
                automaticEnabled,
                minIntervalMinutes));
    }

    static boolean updateActor(UUID owner, Preferences preferences) {
        try {
            Saved old = saved(owner);
            // An unchanged value returns true without writing, so the revision stays put and
            // pending deliveries are not cancelled.
            if (old.preferences().equals(preferences)) return true;
            // The revision goes up by one; Math.addExact turns overflow into an
            // ArithmeticException, which the catch reports as false.
            return save(owner, old, new Saved(
                    old.worldId(),
                    owner,
                    preferences,
                    old.lastAutomaticAt(),
                    Math.addExact(old.revision(), 1)));
        } catch (RuntimeException unverifiableState) {
            return false;
        }
    }

    public static boolean automaticAllowed(UUID owner, long now) {
        try {
            Saved value = saved(owner);
            return eligible(effective(owner, value.preferences()), value.lastAutomaticAt(), now);
        } catch (RuntimeException unverifiableState) {
            return false;
        }
    }

    /** Reserves the interval slot; false means do not build or send. */
    static boolean reserveAutomatic(UUID owner, long now) {
        try {
            Saved old = saved(owner);
            if (!eligible(effective(owner, old.preferences()), old.lastAutomaticAt(), now))
                return false;
            // Stamps now as the last automatic time but keeps the persisted preferences and
            // revision, so a queued change is not written by this save.
            return save(owner, old, new Saved(
                    old.worldId(),
                    owner,
                    old.preferences(),
                    now,
                    old.revision()));
        } catch (RuntimeException unverifiableState) {
            return false;
        }
    }

    static long revision(UUID owner) {
        try {
            return saved(owner).revision();
        } catch (RuntimeException unverifiableState) {
            // -1 can never equal a stored revision, which is at least 0, so deliveryAllowed fails
            // for a revision read while storage was unreadable.
            return -1;
        }
    }

    /** Requires an unchanged revision and automatic speech still enabled. */
    static boolean deliveryAllowed(UUID owner, long expectedRevision) {
        try {
            Saved value = saved(owner);
            return value.revision() == expectedRevision
                    && effective(owner, value.preferences()).automaticEnabled();
        } catch (RuntimeException unverifiableState) {
            return false;
        }
    }

    /**
     * The interval is compared in milliseconds (minutes × 60000): with 10 minutes and a last time
     * of 1_000_000, now 1_600_000 passes and 1_599_999 does not; now earlier than the last time is
     * refused, and -1 skips the interval test.
     */
    static boolean eligible(Preferences preferences, long lastAutomaticAt, long now) {
        return preferences.automaticEnabled()
                && now >= 0
                && (lastAutomaticAt < 0
                || (now >= lastAutomaticAt
                && now - lastAutomaticAt >= preferences.minIntervalMinutes() * 60_000L));
    }

    private static Saved saved(UUID owner) {
        Objects.requireNonNull(owner);
        Map<String, Saved> records = STORE.get(HashMap::new);
        Saved value = records.get(owner.toString());
        // A missing key yields a default record (enabled, 10 minutes, never spoken, revision 0)
        // for the current world without storing it; a key mapped to null is treated as corrupt
        // instead.
        if (value == null) {
            if (records.containsKey(owner.toString())) {
                throw new IllegalStateException("Null automatic speech preference; source preserved");
            }
            return new Saved(
                    WorldStorageContext.worldId(),
                    owner,
                    DEFAULT,
                    -1,
                    0);
        }
        // A record from another world id or another owner is refused; the exception leaves the
        // stored data untouched and callers turn it into quiet or false.
        if (value.worldId().equals(WorldStorageContext.worldId())
                && value.ownerId().equals(owner)) {
            return value;
        }
        throw new IllegalStateException(
                "Automatic speech preference identity mismatch; source preserved");
    }

    private static Preferences effective(UUID owner, Preferences persisted) {
        Pending pending = PENDING.get(owner);
        // A queued change applies only while its session is the current one and still accepting
        // async work.
        return pending != null
                && WorldStorageContext.matchesSession(
                        pending.session())
                ? pending.preferences() : persisted;
    }

    private static boolean save(
            UUID owner,
            Saved previous,
            Saved next
    ) {
        Map<String, Saved> values = STORE.get(HashMap::new);
        // The cached map is changed first so saveChecked writes the new record; on failure the old
        // value is restored, or the key removed when none existed, dropping a synthesized default.
        Saved existed = values.put(owner.toString(), next);
        try {
            STORE.saveChecked();
            return true;
        } catch (Exception failure) {
            if (existed == null) values.remove(owner.toString());
            else values.put(owner.toString(), previous);
            LoggerFactory.getLogger("drateren_chronicles.speech")
                    .warn("Automatic speech preference save deferred; source preserved: {}",
                            failure.toString());
            return false;
        }
    }

    private static void applyPending(MinecraftServer server) {
        long now = System.nanoTime();
        for (Map.Entry<UUID, Pending> entry : new HashMap<>(PENDING).entrySet()) {
            Pending pending = entry.getValue();
            ServerPlayer actor = pending.actor();
            // Entries from an older session, or for a player who left or reconnected as a new
            // object, are dropped without writing.
            if (!WorldStorageContext.matchesSession(
                    pending.session())
                    || server.getPlayerList().getPlayer(actor.getUUID()) != actor
                    || !actor.connection.isAcceptingMessages()) {
                PENDING.remove(entry.getKey(), pending);
                continue;
            }
            Long last = LAST_APPLIED.get(entry.getKey());
            // 200_000_000 ns is 200 ms; a player with no timestamp yet is written at once.
            if (last != null && now - last < 200_000_000L) continue;
            // A failed write keeps the entry queued, so the change is tried again after the limit.
            boolean applied = updateActor(entry.getKey(), pending.preferences());
            // The timestamp is taken for failures too, which is what spaces the retries.
            LAST_APPLIED.put(entry.getKey(), now);
            // The two-argument remove deletes only this exact Pending, not a replacement queued
            // for the same player.
            if (applied) PENDING.remove(entry.getKey(), pending);
        }
    }

    private record Pending(
            ServerPlayer actor,
            UUID session,
            Preferences preferences
    ) {
    }
}
