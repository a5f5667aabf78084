/*
 * Client entry point that wires the mod's client side together once at startup. It registers
 * client stores and spirit renderers, installs receivers for server payloads, binds the dialog
 * key, and hooks per-tick updates and disconnect cleanup. Each payload receiver defers its work
 * through the client's execute call, so store updates run as client tasks rather than inside the
 * receiver callback. The disconnect hook empties the stores that those payloads fill.
 */
package dev.drateren.chronicles.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.drateren.chronicles.compat.LegacyCompatibility;
import dev.drateren.chronicles.entity.SpiritEntity;
import dev.drateren.chronicles.net.EncounterPagePayload;
import dev.drateren.chronicles.net.JournalPagePayload;
import dev.drateren.chronicles.net.ResearchPagePayload;
import dev.drateren.chronicles.net.SpiritBubblePayload;
import dev.drateren.chronicles.net.SpiritDialogS2CPayload;
import dev.drateren.chronicles.net.SpiritSpeechS2CPayload;
import dev.drateren.chronicles.net.StoryPagePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public class DraterenChroniclesClient implements ClientModInitializer {
    /** Key mapping category, registered lazily on first use. */
    private static KeyMapping.Category CATEGORY;

    /**
     * Synchronized so two first callers cannot both see null and register the same identifier
     * twice. Later calls return the cached category.
     */
    private static synchronized KeyMapping.Category category() {
        if (CATEGORY == null) {
            CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("drateren_chronicles", "main"));
        }
        return CATEGORY;
    }

    @Override
    public void onInitializeClient() {
        ChroniclesTooltips.register();
        ClientUiSettings.register();
        AnnotationClientState.register();
        TerrainMapClientState.register();
        FirstLightClientState.register();
        GuidanceClientState.register();

        // One renderer is registered for each spirit entity type that LegacyCompatibility reports,
        // so every listed type shares SpiritRenderer.
        for (EntityType<SpiritEntity> type : LegacyCompatibility.spiritTypes()) {
            EntityRenderers.register(type, SpiritRenderer::new);
        }
        ClientPlayNetworking.registerGlobalReceiver(SpiritBubblePayload.TYPE, (p, ctx) ->
        ctx.client().execute(() -> BubbleStore.put(p.entityId(), p.text(), p.color(), p.ttlMs())));
        ClientPlayNetworking.registerGlobalReceiver(SpiritDialogS2CPayload.TYPE, (p, ctx) ->
        ctx.client().execute(() -> DialogHistory.add(p.title(), p.color(), p.text())));
        ClientPlayNetworking.registerGlobalReceiver(SpiritSpeechS2CPayload.TYPE, (p, ctx) -> {
            // The connection is captured when the payload arrives and compared again inside the
            // task. If the client has since disconnected, joined another session or has no player,
            // the speech line is dropped instead of being shown in the wrong session.
            net.minecraft.client.multiplayer.ClientPacketListener connection = ctx.client().getConnection();
            ctx.client().execute(() -> {
                if (connection == null || ctx.client().getConnection() != connection
                        || ctx.client().player == null) return;
                SpiritSpeechHud.accept(p.title(), p.color(), p.text(), p.ttlMs());
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(JournalPagePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    // Because && binds tighter than ||, the page is accepted when it carries no
                    // view, or when a local player exists and the view's owner UUID equals that
                    // player's UUID. A view owned by any other UUID is ignored, and the three
                    // receivers below apply the same rule to their own payloads.
                    if (p.view() == null || ctx.client().player != null && p.view().ownerId().equals(ctx.client().player.getUUID())) JournalClientState.accept(p);
                }));
        ClientPlayNetworking.registerGlobalReceiver(StoryPagePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    if (p.story() == null || ctx.client().player != null && p.story().ownerId().equals(ctx.client().player.getUUID())) StoryClientState.accept(p);
                }));
        ClientPlayNetworking.registerGlobalReceiver(ResearchPagePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    if (p.data() == null || ctx.client().player != null && p.data().ownerId().equals(ctx.client().player.getUUID())) ResearchClientState.accept(p);
                }));
        ClientPlayNetworking.registerGlobalReceiver(EncounterPagePayload.TYPE, (p, ctx) ->
                ctx.client().execute(() -> {
                    if (p.data() == null || ctx.client().player != null && p.data().ownerId().equals(ctx.client().player.getUUID())) EncounterClientState.accept(p);
                }));

        // G (key code 71) is the default binding; players can rebind it, and the same mapping is
        // handed to the speech HUD and polled below.
        KeyMapping dialogKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.drateren_chronicles.dialog",
                        InputConstants.Type.KEYBOARD, 71, category()));
        SpiritSpeechHud.register(dialogKey);

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SpiritSpeechHud.tick(client);
            JournalClientState.tick();
            StoryClientState.tick();
            ResearchClientState.tick();
            EncounterClientState.tick();
            AnnotationClientState.tick();
            // The loop drains every queued press. Presses made while a screen is already open, or
            // before a player exists, are consumed without effect, so they cannot open the dialog
            // on a later tick.
            while (dialogKey.consumeClick()) {
                if (client.gui.screen() == null && client.player != null) {
                    client.setScreenAndShow(new SpiritDialogScreen());
                }
            }
        });

        // Clearing on disconnect keeps bubbles, speech, dialog history and page data from one
        // server out of the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            BubbleStore.clear();
            SpiritSpeechHud.clear();
            DialogHistory.clear();
            JournalClientState.clear();
            StoryClientState.clear();
            ResearchClientState.clear();
            EncounterClientState.clear();
            AnnotationClientState.clear();
        });
    }
}
