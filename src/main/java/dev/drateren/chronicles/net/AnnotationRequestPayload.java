/*
 * Carries a client's request to read up to 64 annotation keys or to save one annotation, with an
 * optional world id. The compact constructor checks the bounds and the codec decodes through it,
 * so a received request that breaks them fails to decode.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The server reads expectedRevision, label and note only for saves, but reads must still pass the
 * same bounds on them.
 */
public record AnnotationRequestPayload(UUID requestId,Action action,UUID worldId,List<DiscoveryKey> keys,long expectedRevision,String label,String note) implements CustomPacketPayload {
    public enum Action { READ, SAVE }
    /**
     * The rules are one to 64 keys, an expected revision of zero or more, a label of at most 48
     * and a note of at most 280 characters, and for SAVE a world id and exactly one key.
     */
    public AnnotationRequestPayload{Objects.requireNonNull(requestId);Objects.requireNonNull(action);keys=List.copyOf(keys);Objects.requireNonNull(label);Objects.requireNonNull(note);if(keys.isEmpty()||keys.size()>64||expectedRevision<0||label.length()>48||note.length()>280||action==Action.SAVE&&(worldId==null||keys.size()!=1))throw new IllegalArgumentException("Annotation request bounds");}
    public static final Type<AnnotationRequestPayload> TYPE=new Type<>(Identifier.fromNamespaceAndPath("drateren_chronicles","annotation_request"));
    /**
     * The world id is written behind a presence flag because it may be null. The other fields
     * follow record order. The key count must be 1 to 64 before any key is read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,AnnotationRequestPayload> CODEC=new StreamCodec<>(){public AnnotationRequestPayload decode(RegistryFriendlyByteBuf buf){UUID request=buf.readUUID();Action action=buf.readEnum(Action.class);UUID world=buf.readBoolean()?buf.readUUID():null;int count=buf.readVarInt();if(count<1||count>64)throw new IllegalArgumentException("Annotation key count");ArrayList<DiscoveryKey> keys=new ArrayList<>();for(int index=0;index<count;index++)keys.add(new DiscoveryKey(buf.readEnum(DiscoveryKind.class),buf.readUtf(256)));return new AnnotationRequestPayload(request,action,world,keys,buf.readVarLong(),buf.readUtf(48),buf.readUtf(280));}public void encode(RegistryFriendlyByteBuf buf,AnnotationRequestPayload payload){buf.writeUUID(payload.requestId);buf.writeEnum(payload.action);buf.writeBoolean(payload.worldId!=null);if(payload.worldId!=null)buf.writeUUID(payload.worldId);buf.writeVarInt(payload.keys.size());for(DiscoveryKey key:payload.keys){buf.writeEnum(key.kind());buf.writeUtf(key.id(),256);}buf.writeVarLong(payload.expectedRevision);buf.writeUtf(payload.label,48);buf.writeUtf(payload.note,280);}};
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
