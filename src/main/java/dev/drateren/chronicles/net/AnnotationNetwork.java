/*
 * Serves annotation reads and saves sent by clients and answers each request that passes the
 * connection checks with one page payload. register declares both payload types. It then installs
 * a receiver that moves each request onto the server thread, applies a per-player rate limit kept
 * in LAST and a world check, and hands reads or saves to AnnotationService. LAST entries are
 * removed per player on disconnect and all of them when the server stops.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class AnnotationNetwork {
    /**
     * Maps each player's UUID to the System.nanoTime of that player's latest handled request.
     */
    private static final Map<UUID,Long> LAST = new HashMap<>();
    public static void register(){
        PayloadTypeRegistry.serverboundPlay().register(AnnotationRequestPayload.TYPE, AnnotationRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AnnotationPagePayload.TYPE, AnnotationPagePayload.CODEC);
        ServerPlayConnectionEvents.DISCONNECT.register((h,s)->LAST.remove(h.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(s->LAST.clear());
        ServerPlayNetworking.registerGlobalReceiver(AnnotationRequestPayload.TYPE,(payload,context)->context.server().execute(()->{
            // The request is dropped without a reply when the player object is no longer the one
            // in the player list, when the connection is not accepting messages, or when the
            // client cannot receive pages.
            var player=context.player(); if(context.server().getPlayerList().getPlayer(player.getUUID())!=player||!player.connection.isAcceptingMessages()||!ServerPlayNetworking.canSend(player, AnnotationPagePayload.TYPE))return;
            // The timestamp is stored before the checks, so a rejected request also restarts the
            // window. For requests at 0, 100 and 200 ms, the second and third are both rejected.
            long now=System.nanoTime(); Long previous=LAST.put(player.getUUID(), now); var status=AnnotationService.Status.OK; List<DiscoveryAnnotation> values=List.of();
            try{
                // Requests from one player less than 150 ms apart are rejected.
                if(previous!=null&&now-previous<150_000_000L) status=AnnotationService.Status.REJECTED;
                else if(payload.worldId()!=null&&!payload.worldId().equals(WorldStorageContext.worldId())) status=AnnotationService.Status.REJECTED;
                else if(payload.action()==AnnotationRequestPayload.Action.READ) values=AnnotationService.page(player,payload.keys());
                else{var result=AnnotationService.save(player,payload.worldId(),payload.keys().getFirst(),payload.expectedRevision(),payload.label(),payload.note()); status=result.status(); if(result.annotation()!=null)values=List.of(result.annotation());}
            }catch(RuntimeException failure){status=AnnotationService.Status.UNAVAILABLE;}
            // The request id is echoed so the client can match the reply. The world sent back is
            // always the server's current one.
            ServerPlayNetworking.send(player,new AnnotationPagePayload(payload.requestId(),WorldStorageContext.worldId(),player.getUUID(),values,status));
        }));
    }
    private AnnotationNetwork(){}
}
