/*
 * Delivers spirit dialog and speech to players over custom Fabric play payloads, and turns
 * messages from the chat window into AI replies. register() sets up three clientbound payload
 * types, one serverbound type and its receiver, so it must run before any send. SpiritManager
 * fills SPIRIT_IDS through spiritId, and show() falls back to an entity-anchored bubble when the
 * client cannot take the speech payload.
 */
package dev.drateren.chronicles;

import dev.drateren.chronicles.ai.SpiritAi;
import dev.drateren.chronicles.ai.SpiritPersonas;
import dev.drateren.chronicles.net.SpiritBubblePayload;
import dev.drateren.chronicles.net.SpiritChatC2SPayload;
import dev.drateren.chronicles.net.SpiritDialogS2CPayload;
import dev.drateren.chronicles.net.SpiritSpeechS2CPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class SpiritBubbles {
    /**
     * Maps a player UUID to the entity id of that player's tracked spirit; show() needs this id
     * for the bubble fallback.
     */
    private static final Map<UUID, Integer> SPIRIT_IDS = new ConcurrentHashMap<>();

    private SpiritBubbles() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(SpiritBubblePayload.TYPE, SpiritBubblePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SpiritDialogS2CPayload.TYPE, SpiritDialogS2CPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SpiritSpeechS2CPayload.TYPE, SpiritSpeechS2CPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpiritChatC2SPayload.TYPE, SpiritChatC2SPayload.CODEC);
        // The packet handling is moved onto the server thread with execute, so the persona lookup
        // and the AI call run there.
        ServerPlayNetworking.registerGlobalReceiver(SpiritChatC2SPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            ServerPlayer player = context.player();
            String text = payload.text().trim();
            // After trimming, blank messages and messages over 300 characters are dropped without
            // a reply.
            if (text.isEmpty() || text.length() > 300) {
                return;
            }
            SpiritPersonas.Persona persona = SpiritPersonas.of(player.getUUID());
            // The reply goes only to the dialog window, never to a speech bubble.
            SpiritAi.chatWindow(context.server(), player, text,
                    answer -> sendDialog(player, persona.title(), persona.color(), answer));
        }));
    }

    /**
     * A null entityId unregisters the spirit; a null playerId is ignored, since ConcurrentHashMap
     * rejects null keys.
     */
    public static void spiritId(UUID playerId, Integer entityId) {
        if (playerId == null) return;
        if (entityId == null) {
            SPIRIT_IDS.remove(playerId);
        } else {
            SPIRIT_IDS.put(playerId, entityId);
        }
    }

    public static void clear() {
        SPIRIT_IDS.clear();
    }

    public static void sendDialog(ServerPlayer player, String title, int color, String text) {
        // A client that has not registered the dialog channel simply receives nothing.
        if (ServerPlayNetworking.canSend(player, SpiritDialogS2CPayload.TYPE)) {
            ServerPlayNetworking.send(player, new SpiritDialogS2CPayload(title, color, text));
        }
    }

    public static void speak(ServerPlayer player, String text) {
        SpiritPersonas.Persona persona = SpiritPersonas.of(player.getUUID());
        sendDialog(player, persona.title(), persona.color(), text);
        show(player, persona.color(), text);
    }

    public static void show(ServerPlayer player, int color, String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, SpiritSpeechS2CPayload.TYPE)) {
            // Text over 2000 characters is cut to 1999 characters plus an ellipsis, so the payload
            // is 2000 characters.
            String bounded = text.length() > 2000 ? text.substring(0, 1999) + "…" : text;
            // Lifetime is 6000 plus 50 per character, capped at 12000: 80 characters gives 10000,
            // and 120 or more reaches the cap.
            int ttl = Math.min(12_000, 6_000 + bounded.length() * 50);
            ServerPlayNetworking.send(player, new SpiritSpeechS2CPayload(
                    SpiritPersonas.of(player.getUUID()).title(), color, bounded, ttl));
            return;
        }
        // The bubble fallback needs a registered spirit id; without one, nothing is shown.
        Integer id = SPIRIT_IDS.get(player.getUUID());
        if (id == null || text.isBlank() || !ServerPlayNetworking.canSend(player, SpiritBubblePayload.TYPE)) {
            return;
        }
        // Here the rate is 60 per character with a 20000 cap, so 100 characters gives 12000 and
        // 234 reaches the cap; this path does not truncate the text.
        long ttl = Math.min(20_000, 6_000 + text.length() * 60L);
        ServerPlayNetworking.send(player, new SpiritBubblePayload(id, text, color, ttl));
    }
}
